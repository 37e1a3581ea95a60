/*
 * Shows five recommended picture sets, each as a title and a thumbnail, from a JSON list passed in
 * the fragment arguments. onAttach keeps the host activity, onCreate reads the arguments and picks
 * a cache directory, then onCreateView binds views, parses the JSON, fills the slots and sets
 * click handlers, in that order. Each thumbnail is read from a disk file if one exists; otherwise
 * it comes from the application's Volley ImageLoader and is saved to the same file on a background
 * thread. Tapping a slot opens ImagePagerActivity for that set and finishes the host activity.
 */
package com.galvirel.cbh21mobile.ui.tupian.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.galvirel.cbh21mobile.CBH21Application;
import com.galvirel.cbh21mobile.R;
import com.galvirel.cbh21mobile.ui.hangqing.fragment.BaseFragment;
import com.galvirel.cbh21mobile.ui.tupian.entity.PicsDetailEntity;
import com.galvirel.cbh21mobile.ui.tupian.imagepager.view.ImagePagerActivity;
import com.galvirel.cbh21mobile.ui.xinwen.entity.NewsEntity;
import com.galvirel.cbh21mobile.util.BitmapUtil;
import com.galvirel.cbh21mobile.util.FileTools;
import com.galvirel.cbh21mobile.util.MyUtil;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 图片推荐界面
 */
public class RecommendFragment extends BaseFragment {

	/**
	 * Set in onAttach before onCreate runs, because onCreate needs it to find the cache
	 * directories and the click handlers need it to start activities.
	 */
	private Activity activity;
	private View view;
	private String programId;
	private ImageView netiv0, netiv1, netiv2, netiv3, netiv4;// 图片
	private TextView pic_title0, pic_title1, pic_title2, pic_title3,
			pic_title4;// 图片title
	private ArrayList<PicsDetailEntity> list;
	private ArrayList<String> urls;// 图片连接
	private String mRcPicsList;// 图片的json列表
	/**
	 * Prefix for messages passed to MyUtil.writeLog.
	 */
	private static final String tag = "RecommendFragment-->";
	/**
	 * Cache reads in initViews and writes in getLoadImage both use this directory, so a saved
	 * thumbnail is found again on the next load.
	 */
	private String cachePath;


	/**
	 * Stores both values in the arguments Bundle under "rcPicsList" and "programId", the keys
	 * onCreate reads back, so they survive when the system re-creates the fragment.
	 */
	public static RecommendFragment newInstance(String rcPicsList,
			String programId) {
		RecommendFragment f = new RecommendFragment();
		Bundle args = new Bundle();
		args.putString("rcPicsList", rcPicsList);
		args.putString("programId", programId);
		f.setArguments(args);
		return f;
	}

	/**
	 * The framework re-creates fragments through this no-argument constructor, so the state must
	 * come from the arguments.
	 */
	public RecommendFragment() {

	}

	@Override
	public void onAttach(Activity activity) {
		this.activity = activity;
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// getArguments() returns null if the fragment was built without newInstance, and this line
		// would then throw.
		mRcPicsList = getArguments().getString("rcPicsList");
		programId = getArguments().getString("programId");
		if(FileTools.checkSDcardMounted()){
			// With external storage mounted, files go in a "cache" subfolder of the external cache
			// dir; otherwise they go straight in the internal cache dir.
			cachePath = activity.getExternalCacheDir().getPath() + "/cache";
		}else{
			cachePath = activity.getCacheDir().getPath();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.pic_recommend, container, false);
		// setView must run before initViews and fillData must fill list before it. Both initViews
		// and setListener sit in one try, so if list has fewer than five entries the first get
		// throws, the error is logged and no click handlers are set.
		setView();
		fillData();
		try {
			initViews();
			setListener();
		} catch (Exception e) {
			MyUtil.writeLog(tag + "creatView: " + e.toString());
		}
		return view;
	}

	/**
	 * 取得数据
	 */
	private void fillData() {
		// The list is created before parsing, so a null or malformed JSON string leaves it empty.
		// optString returns an empty string for a missing key. picUrls is kept as raw text and
		// parsed as a JSON array later in initViews.
		try {
			list = new ArrayList<PicsDetailEntity>();
			JSONArray array = new JSONArray(mRcPicsList);
			for(int i = 0 ; i < array.length() ; i ++){
				PicsDetailEntity entity = new PicsDetailEntity();
				JSONObject obj = array.optJSONObject(i);
				entity.setFollowNum(obj.optString("followNum"));
				entity.setPicsId(obj.optString("picsId"));
				entity.setTitle(obj.optString("title"));
				entity.setPicsList(obj.optString("picUrls"));
				list.add(entity);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void setView() {
		netiv0 = (ImageView) view.findViewById(R.id.pic_recommend_netiv0);
		netiv1 = (ImageView) view.findViewById(R.id.pic_recommend_netiv1);
		netiv2 = (ImageView) view.findViewById(R.id.pic_recommend_netiv2);
		netiv3 = (ImageView) view.findViewById(R.id.pic_recommend_netiv3);
		netiv4 = (ImageView) view.findViewById(R.id.pic_recommend_netiv4);
		pic_title0 = (TextView) view.findViewById(R.id.pic_recommend_title_text0);
		pic_title1 = (TextView) view.findViewById(R.id.pic_recommend_title_text1);
		pic_title2 = (TextView) view.findViewById(R.id.pic_recommend_title_text2);
		pic_title3 = (TextView) view.findViewById(R.id.pic_recommend_title_text3);
		pic_title4 = (TextView) view.findViewById(R.id.pic_recommend_title_text4);
	}

	/**
	 * Android's org.json optString turns a JSON null into the text "null", so {"title": null} is
	 * shown as an empty title. The placeholders set next stay visible until a cached file or a
	 * download replaces them.
	 */
	private void initViews() throws Exception {
		// 设置图片title.如果接口返回null, 取消显示title.
		pic_title0.setText(list.get(0).getTitle().equals("null") ? "" : list
				.get(0).getTitle());
		pic_title1.setText(list.get(1).getTitle().equals("null") ? "" : list
				.get(1).getTitle());
		pic_title2.setText(list.get(2).getTitle().equals("null") ? "" : list
				.get(2).getTitle());
		pic_title3.setText(list.get(3).getTitle().equals("null") ? "" : list
				.get(3).getTitle());
		pic_title4.setText(list.get(4).getTitle().equals("null") ? "" : list
				.get(4).getTitle());
		netiv0.setImageResource(R.drawable.pic_recommend_default0);
		netiv1.setImageResource(R.drawable.pic_recommend_default0);
		// Slot 2 alone starts with pic_recommend_default1, which is also the image used when a
		// download fails.
		netiv2.setImageResource(R.drawable.pic_recommend_default1);
		netiv3.setImageResource(R.drawable.pic_recommend_default0);
		netiv4.setImageResource(R.drawable.pic_recommend_default0);
		// 设置图片连接
		urls = new ArrayList<String>();
		// Only the first URL of each set's picUrls array is used as its thumbnail. optString(0)
		// gives an empty string when the array is empty. URLs are collected for every entry, but
		// only the first five are shown.
		for(int i = 0 ; i < list.size() ; i ++){
			JSONArray array = new JSONArray(list.get(i).getPicsList());
			urls.add(array.optString(0).toString());
		}
		// The file name comes from MyUtil.getFormatUrl, the same name saveImg uses in
		// getLoadImage. A file of 0 or 1 bytes is treated as absent. When external storage is not
		// mounted, the thumbnail is always fetched from the network, even though cachePath then
		// points at internal storage.
		File file = new File(cachePath, MyUtil.getFormatUrl(urls.get(0)));
		if (FileTools.checkSDcardMounted()
				&& file.exists() && file.length() > 1) {
			Bitmap bm = BitmapFactory.decodeFile(file.getPath());
			netiv0.setImageBitmap(bm);
		} else {
			getLoadImage(netiv0, urls.get(0));
		}
		File file1 = new File(cachePath, MyUtil.getFormatUrl(urls.get(1)));
		if (FileTools.checkSDcardMounted()
				&& file1.exists() && file1.length() > 1) {
			Bitmap bm = BitmapFactory.decodeFile(file1.getPath());
			netiv1.setImageBitmap(bm);
		} else {
			getLoadImage(netiv1, urls.get(1));
		}
		File file2 = new File(cachePath, MyUtil.getFormatUrl(urls.get(2)));
		if (FileTools.checkSDcardMounted()
				&& file2.exists() && file2.length() > 1) {
			Bitmap bm = BitmapFactory.decodeFile(file2.getPath());
			netiv2.setImageBitmap(bm);
		} else {
			getLoadImage(netiv2, urls.get(2));
		}
		File file3 = new File(cachePath, MyUtil.getFormatUrl(urls.get(3)));
		if (FileTools.checkSDcardMounted()
				&& file3.exists() && file3.length() > 1) {
			Bitmap bm = BitmapFactory.decodeFile(file3.getPath());
			netiv3.setImageBitmap(bm);
		} else {
			getLoadImage(netiv3, urls.get(3));
		}
		File file4 = new File(cachePath, MyUtil.getFormatUrl(urls.get(4)));
		if (FileTools.checkSDcardMounted()
				&& file4.exists() && file4.length() > 1) {
			Bitmap bm = BitmapFactory.decodeFile(file4.getPath());
			netiv4.setImageBitmap(bm);
		} else {
			getLoadImage(netiv4, urls.get(4));
		}
	}

	/**
	 * Every handler follows the same steps for its own index: it copies picsId and title from that
	 * entry and the shared programId into a NewsEntity. It passes the entity as the "NewsEntity"
	 * extra and starts ImagePagerActivity. It then finishes the host activity, which removes it
	 * from the back stack, and applies MyUtil's transition animation.
	 */
	private void setListener() throws Exception {
		netiv0.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (list.get(0) != null) {
					Intent it = new Intent(activity, ImagePagerActivity.class);
					NewsEntity news = new NewsEntity();
					news.setPicsId(list.get(0).getPicsId());
					news.setProgramId(programId);
					news.setTitle(list.get(0).getTitle());
					it.putExtra("NewsEntity", news);
					activity.startActivity(it);
					activity.finish();
					MyUtil.setActivityAnimation(activity);
				}
			}
		});
		netiv1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (list.get(1) != null) {
					Intent it = new Intent(activity, ImagePagerActivity.class);
					NewsEntity news = new NewsEntity();
					news.setPicsId(list.get(1).getPicsId());
					news.setProgramId(programId);
					news.setTitle(list.get(1).getTitle());
					it.putExtra("NewsEntity", news);
					activity.startActivity(it);
					activity.finish();
					MyUtil.setActivityAnimation(activity);
				}
			}
		});
		netiv2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (list.get(2) != null) {
					Intent it = new Intent(activity, ImagePagerActivity.class);
					NewsEntity news = new NewsEntity();
					news.setPicsId(list.get(2).getPicsId());
					news.setProgramId(programId);
					news.setTitle(list.get(2).getTitle());
					it.putExtra("NewsEntity", news);
					activity.startActivity(it);
					activity.finish();
					MyUtil.setActivityAnimation(activity);
				}
			}
		});
		netiv3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (list.get(3) != null) {
					Intent it = new Intent(activity, ImagePagerActivity.class);
					NewsEntity news = new NewsEntity();
					news.setPicsId(list.get(3).getPicsId());
					news.setProgramId(programId);
					news.setTitle(list.get(3).getTitle());
					it.putExtra("NewsEntity", news);
					activity.startActivity(it);
					activity.finish();
					MyUtil.setActivityAnimation(activity);
				}
			}
		});
		netiv4.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (list.get(4) != null) {
					Intent it = new Intent(activity, ImagePagerActivity.class);
					NewsEntity news = new NewsEntity();
					news.setPicsId(list.get(4).getPicsId());
					news.setProgramId(programId);
					news.setTitle(list.get(4).getTitle());
					it.putExtra("NewsEntity", news);
					activity.startActivity(it);
					activity.finish();
					MyUtil.setActivityAnimation(activity);
				}
			}
		});
	}

	/**
	 * Volley calls onResponse at once with isImmediate true. If the image is not in its memory
	 * cache, the bitmap is null on that call, so the slot shows default1 until a second call
	 * delivers the downloaded bitmap. A network failure goes to onErrorResponse and also shows
	 * default1.
	 */
	private ImageLoader getLoadImage(final ImageView common_iv, final String url) {
		ImageLoader loader = CBH21Application.getInstance().getImageLoader();
		loader.get(url, new ImageLoader.ImageListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				common_iv.setImageResource(R.drawable.pic_recommend_default1);
			}

			@Override
			public void onResponse(final ImageLoader.ImageContainer response, boolean isImmediate) {
				if (response.getBitmap() != null) {
					common_iv.setImageBitmap(response.getBitmap());
					// The bitmap is saved only when external storage is mounted. Compressing and
					// writing happen on a new thread so the UI thread is not blocked, and the file
					// name matches the one initViews looks up.
					if (FileTools.checkSDcardMounted()) {
						new Thread(new Runnable() {// 存储图片
							@Override
							public void run() {
								Bitmap bm = BitmapUtil.compressImage(response.getBitmap());
								BitmapUtil.saveImg(bm, cachePath, MyUtil.getFormatUrl(url));
							}
						}).start();
					}
				} else {
					common_iv.setImageResource(R.drawable.pic_recommend_default1);
				}
			}
		});
		// Callers ignore the returned loader. The request is already queued by get.
		return loader;
	}

	/**
	 * Required by BaseFragment. It is empty here because all data arrives through the arguments.
	 */
	@Override
	public void loadData() {
		
	}

	@Override
	public void finishLoad() {

	}

}
