/*
 * Binds a list of NewsEntity objects to rows of news_headline_item. Each row holds both a common
 * text-and-thumbnail layout and a picture-set layout, and getView shows one of them based on the
 * entity's numeric type string. Read state from ReadListDAO turns the row text grey. When
 * redirectType is 0, a click opens a screen chosen by type, records the read time and sends two
 * StatService events. Type 3 rows hand their image grid to NewsListItemTujiAdapter and pass
 * redirectType down, so in nonzero mode a grid cell returns the entity as an activity result
 * instead.
 */
package com.galvirel.cbh21mobile.ui.xinwen.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.baidu.mobstat.StatService;
import com.galvirel.cbh21mobile.CBH21Application;
import com.galvirel.cbh21mobile.R;
import com.galvirel.cbh21mobile.ui.common.AdvActivity;
import com.galvirel.cbh21mobile.ui.common.db.ReadListDAO;
import com.galvirel.cbh21mobile.ui.tupian.imagepager.view.ImagePagerActivity;
import com.galvirel.cbh21mobile.ui.xinwen.NewsDetailActivity;
import com.galvirel.cbh21mobile.ui.xinwen.NewsSpecialActivity;
import com.galvirel.cbh21mobile.ui.xinwen.entity.NewsEntity;
import com.galvirel.cbh21mobile.util.BitmapUtil;
import com.galvirel.cbh21mobile.util.FileTools;
import com.galvirel.cbh21mobile.util.MyUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class NewsListAdapter extends BaseAdapter {
	private static final String tag = "NewsListAdapter-->";
	/**
	 * Public and replaced wholesale by setNewsEntitys; the adapter never copies it, so callers
	 * mutating the list must call notifyDataSetChanged themselves.
	 */
	public List<NewsEntity> mList;
	private Context mContext;
	private Activity activity;
	private LayoutInflater mInflater;
	/**
	 * Rebuilt on every setCommonData call, so it only ever holds the picture URLs of the row bound
	 * most recently.
	 */
	private ArrayList<String> list;
	/**
	 * Maximum description length before truncation; the initial 18 is overwritten by setCommonData
	 * from the screen type before any use.
	 */
	int length = 18;
	ReadListDAO dao;
	/**
	 * 0 means rows and grid cells navigate on click; any other value disables row clicks here and
	 * makes grid cells return the entity to the calling activity.
	 */
	int redirectType = 0;
	/**
	 * Directory that getLoadImage writes fetched bitmaps into, under the same file naming that
	 * NewsListItemTujiAdapter reads back.
	 */
	private String cachePath;

	public NewsListAdapter(Context pContext, List<NewsEntity> pList) {
		mContext = pContext;
		mInflater = LayoutInflater.from(pContext);
		if (pList != null) {
			mList = pList;
		} else {
			mList = new ArrayList<NewsEntity>();
		}
		// The context must be an Activity: the cast throws ClassCastException otherwise, and click
		// handling needs it to start activities.
		activity = (Activity) mContext;
		dao = ReadListDAO.getInstance(activity);
		// External cache gets a "/cache" subfolder; without mounted storage the internal cache dir
		// is used directly.
		if (FileTools.checkSDcardMounted()) {// 判断是否有sdcard
			cachePath = mContext.getExternalCacheDir().getPath() + "/cache";
		} else {
			cachePath = mContext.getCacheDir().getPath();
		}
	}
	
	public NewsListAdapter(Context pContext, List<NewsEntity> pList,int redirectType) {
		mContext = pContext;
		this.redirectType = redirectType;
		mInflater = LayoutInflater.from(pContext);
		if (pList != null) {
			mList = pList;
		} else {
			mList = new ArrayList<NewsEntity>();
		}
		Intent data = new Intent();
		activity = (Activity) mContext;
		dao = ReadListDAO.getInstance(activity);
		if (FileTools.checkSDcardMounted()) {// 判断是否有sdcard
			cachePath = mContext.getExternalCacheDir().getPath() + "/cache";
		} else {
			cachePath = mContext.getCacheDir().getPath();
		}
	}

	/**
	 * A null list becomes an empty one, so getCount and getView never see null.
	 */
	public void setNewsEntitys(List<NewsEntity> pList) {
		if (pList != null) {
			mList = pList;
		} else {
			mList = new ArrayList<NewsEntity>();
		}
		this.notifyDataSetChanged();
	}

	public List<NewsEntity> getNewsEntities() {

		return mList;
	}

	@Override
	public int getCount() {

		return mList.size();
	}

	@Override
	public Object getItem(int position) {

		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {

		return position;
	}

	@SuppressWarnings("static-access")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// The row's type must be a decimal integer string, since getView and the click handler
		// both parse it with Integer.valueOf after trimming.
		final NewsEntity newsEntity = mList.get(position);
		ViewHolder holder = null;

		if (getCount() != 0) {
			// Both layouts are inflated into every row so that a recycled view can switch between
			// common and picture-set display without re-inflating.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.news_headline_item,
						null);
				holder = new ViewHolder();
				initCommonLayout(convertView, holder);// init common layout
				initTujiLayout(convertView, holder);// init tuji layout
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			

			String type = newsEntity.getType().trim();
			switch (Integer.valueOf(type)) {
			// Each case sets the visibility of all three views, because a recycled row may still
			// show the layout of a different type.
			case 0:
				
				holder.tuji_layout.setVisibility(View.GONE);
				holder.common_type_iv.setVisibility(View.GONE);
				holder.common_layout.setVisibility(View.VISIBLE);
				setCommonData(holder, newsEntity);
				break;

			case 1://原创
				holder.tuji_layout.setVisibility(View.GONE);
				holder.common_layout.setVisibility(View.VISIBLE);
				holder.common_type_iv.setVisibility(View.VISIBLE);
				holder.common_type_iv
						.setBackgroundResource(R.drawable.yuanchuang);
				setCommonData(holder, newsEntity);

				break;
			case 2://专题
				holder.tuji_layout.setVisibility(View.GONE);
				holder.common_layout.setVisibility(View.VISIBLE);
				holder.common_type_iv.setVisibility(View.VISIBLE);
				holder.common_type_iv.setBackgroundResource(R.drawable.zhuanti);
				setCommonData(holder, newsEntity);

				break;
			// Picture-set rows get their data from setTujiData, which also receives the list
			// position for the grid adapter's click statistics.
			case 3:
				holder.common_layout.setVisibility(View.GONE);
				holder.common_type_iv.setVisibility(View.VISIBLE);
				holder.tuji_layout.setVisibility(View.VISIBLE);
				
				setTujiData(holder, newsEntity, position);

				break;
			case 4://视频
				holder.tuji_layout.setVisibility(View.GONE);
				holder.common_layout.setVisibility(View.VISIBLE);
				holder.common_type_iv.setVisibility(View.VISIBLE);
				holder.common_type_iv.setBackgroundResource(R.drawable.shipin);
				setCommonData(holder, newsEntity);

				break;
			case 5:
				holder.tuji_layout.setVisibility(View.GONE);
				holder.common_layout.setVisibility(View.VISIBLE);
				holder.common_type_iv.setVisibility(View.VISIBLE);
				holder.common_type_iv.setBackgroundResource(R.drawable.tuiguang);
				setCommonData(holder, newsEntity);

				break;
			case 6:
				holder.tuji_layout.setVisibility(View.GONE);
				holder.common_layout.setVisibility(View.VISIBLE);
				holder.common_type_iv.setVisibility(View.VISIBLE);
				holder.common_type_iv.setBackgroundResource(R.drawable.dujia);
				setCommonData(holder, newsEntity);

				break;
			case 7:
				holder.tuji_layout.setVisibility(View.GONE);
				holder.common_layout.setVisibility(View.VISIBLE);
				holder.common_type_iv.setVisibility(View.VISIBLE);
				holder.common_type_iv.setBackgroundResource(R.drawable.huodong);
				setCommonData(holder, newsEntity);

				break;
			default:

				break;
			}
			// Colours are first reset to black, then greyed if read; without the reset a recycled
			// row previously bound to a read item would stay grey.
			boolean hasRead = dao.queryReadNewsList(newsEntity);
			holder.common_title.setTextColor(mContext.getResources().getColor(
					R.color.black));
			holder.common_desc.setTextColor(mContext.getResources().getColor(
					R.color.black));
			holder.tuji_title.setTextColor(mContext.getResources().getColor(
					R.color.black));
			if(hasRead){
				holder.common_title.setTextColor(mContext.getResources().getColor(R.color.black2));
				holder.common_desc.setTextColor(mContext.getResources().getColor(
						R.color.black2));
				holder.tuji_title.setTextColor(mContext.getResources().getColor(
						R.color.black2));
			}
			// Only in mode 0 is a click listener attached; in other modes rows rely on the
			// picture-set grid cells for interaction.
			if (redirectType == 0) {
				setListener(convertView, newsEntity, holder, position);
			}
		}
		return convertView;
	}

	private void setListener(View v, final NewsEntity newsEntity,
			final ViewHolder holder, final int position) {
		v.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				// The read time is stamped on the entity before it is put into the intent, so the
				// opened screen receives it.
				newsEntity.setNewsReadtime(System.currentTimeMillis() + "");
				int type = Integer.valueOf(newsEntity.getType().trim());
				
				// Type 2 opens the special page, 3 the image pager, 5 and 7 share AdvActivity, and
				// every other code (including 1, 4, 6) opens NewsDetailActivity.
				switch (type) {
				case 2:// 专题
					intent.setClass(activity, NewsSpecialActivity.class);
					break;
				case 3:// 图集
					intent.setClass(activity, ImagePagerActivity.class);
					break;
				case 5:// 推广
					intent.setClass(activity, AdvActivity.class);
					break;
				case 7:// 活动
					intent.setClass(activity, AdvActivity.class);
					break;
				default:// 正常
					intent.setClass(activity, NewsDetailActivity.class);
					break;
				}
				intent.putExtra("NewsEntity", newsEntity);
				activity.startActivity(intent);
				MyUtil.setActivityAnimation(activity);

				// Text is greyed immediately on click so the row looks read without waiting for a
				// rebind.
				holder.common_title.setTextColor(mContext.getResources()
						.getColor(R.color.black2));

				holder.common_desc.setTextColor(mContext.getResources()
						.getColor(R.color.black2));
				holder.tuji_title.setTextColor(mContext.getResources()
						.getColor(R.color.black2));
				// The DAO keeps one record per item: an existing one only gets its time refreshed
				// by title, otherwise the entity is stored.
				boolean hasRead = dao.queryReadNewsList(newsEntity);
				if (hasRead) {
					dao.updateReadTime(System.currentTimeMillis(),
							newsEntity.getTitle());
				} else {
					dao.saveReadNewsList(newsEntity);
				}
				String programName = MyUtil.getProgramName(activity,newsEntity.getProgramId());
				String typeName = MyUtil.getTypeName(activity, type);
				// The label is program name, list name and a 1-based position, e.g. the first row
				// (position 0) reports ":1".
				StatService.onEvent(activity, "news_click", programName+":"+activity.getResources().getString(R.string.xin_wen_lie_biao)+":"+(position+1));
				StatService.onEvent(activity, "news_newstype", programName+":"+typeName);
				
				
			}
		});

	}

	private void initCommonLayout(View v, ViewHolder holder) {
		holder.common_layout = (RelativeLayout) v
				.findViewById(R.id.newslist_item_common_layout);
		holder.common_iv = (NetworkImageView) v
				.findViewById(R.id.newslist_item_common_iv);
		holder.common_type_iv = (ImageView) v
				.findViewById(R.id.newslist_item_common_type_iv);
		holder.common_title = (TextView) v
				.findViewById(R.id.newslist_item_common_title_text);
		holder.common_desc = (TextView) v
				.findViewById(R.id.newslist_item_common_desc_text);
		holder.common_follow = (TextView) v
				.findViewById(R.id.newslist_item_common_follow_text);
	}

	private void initTujiLayout(View v, ViewHolder holder) {
		holder.tuji_layout = (RelativeLayout) v
				.findViewById(R.id.newslist_item_tuji_layout);
		holder.tuji_title = (TextView) v
				.findViewById(R.id.newslist_item_tuji_title_text);
		holder.tuji_follow = (TextView) v
				.findViewById(R.id.newslist_item_tuji_follow_text);
		holder.tuji_gv = (GridView) v.findViewById(R.id.newlist_item_tuji_gv);
	}

	private void setCommonData(ViewHolder holder, NewsEntity newsEntity) {
		String title = newsEntity.getTitle().trim();
		String desc = newsEntity.getDesc().trim();
		String follow = newsEntity.getFollowNum().trim();
		String picList = newsEntity.getPicUrls();
		list = new ArrayList<String>();

		try {
			// A null or empty picUrls is treated as "[]", giving an empty list and a hidden
			// thumbnail.
			JSONArray array = new JSONArray(TextUtils.isEmpty(picList) ? "[]" : picList);

			for (int i = 0; i < array.length(); i++) {
				list.add(array.get(i).toString());
			}

			// Wider screen types allow longer descriptions: for example, type 2 sets 25, so a
			// 30-character description shows its first 25 characters plus "...". Unknown types
			// fall back to 21.
			int type = MyUtil.getScreenType(mContext);
			switch (type) {

			case 1:
				length = 21;
				break;
			case 2:
				length = 25;
				break;
			case 3:
				length = 28;
				break;
			case 4:
				length = 29;
				break;
			case 5:
				length = 30;
				break;
			default:
				length = 21;
				break;
			}

			if (desc.length() <= length) {
				holder.common_desc.setText(desc);
			} else {
				desc = desc.substring(0, length);
				holder.common_desc.setText(desc + "...");
			}

			holder.common_title.setText(title);
			holder.common_follow.setText(follow + "评");
			// The comment count, shown with the 评 suffix, is hidden when empty or exactly "0".
			if (TextUtils.isEmpty(follow) || TextUtils.equals("0", follow)) {
				holder.common_follow.setVisibility(View.GONE);
			} else {
				holder.common_follow.setVisibility(View.VISIBLE);
			}

			if (list.isEmpty()) {
				holder.common_iv.setVisibility(View.GONE);
			} else {
				holder.common_iv.setVisibility(View.VISIBLE);
				holder.common_iv
						.setDefaultImageResId(R.drawable.newslist_item__common_defautl);
				holder.common_iv
						.setErrorImageResId(R.drawable.newslist_item__common_defautl);
				// Only the first URL is shown; the default drawable stays in place while loading
				// and on error.
				holder.common_iv.setImageUrl(list.get(0), CBH21Application
						.getInstance().getImageLoader());
			}
		} catch (Exception e) {
			holder.common_iv
					.setImageResource(R.drawable.newslist_item__common_defautl);
			MyUtil.writeLog(tag + "setCommonData: " + e.toString());
		}

	}

	/**
	 * 设置图集数据
	 */
	private void setTujiData(ViewHolder holder, NewsEntity newsEntity,
			int position) {
		String title = newsEntity.getTitle().trim(), follow = newsEntity
				.getFollowNum().trim();
		String picList = newsEntity.getPicUrls();
		// This visibility choice is overridden below once parsing succeeds, where title length
		// decides instead.
		if (TextUtils.isEmpty(follow) || TextUtils.equals("0", follow)) {
			holder.tuji_follow.setVisibility(View.GONE);
		} else {
			holder.tuji_follow.setVisibility(View.VISIBLE);
		}
		ArrayList<String> list = new ArrayList<String>();
		try {
			JSONArray array = new JSONArray(picList);
			for (int i = 0; i < array.length(); i++) {
				list.add(array.get(i).toString());
			}
			holder.tuji_title.setText(title);

			holder.tuji_follow.setText(follow + "评");
			// A title longer than 14 characters hides the comment count even when it is nonzero,
			// e.g. a 15-character title with 12 comments shows no count.
			if (title.length() > 14) {
				holder.tuji_follow.setVisibility(View.GONE);
			} else {
				holder.tuji_follow.setVisibility(View.VISIBLE);
			}

			// A new grid adapter is built on every bind. In any nonzero mode it is created with
			// redirectType 1, so its cells return the entity rather than navigate.
			NewsListItemTujiAdapter adapter = null;
			if(redirectType == 0){
				adapter = new NewsListItemTujiAdapter(mContext, list, newsEntity,
						position);
			}else{
				adapter = new NewsListItemTujiAdapter(mContext, list, newsEntity,
						position,1);
			}
			holder.tuji_gv.setAdapter(adapter);
		} catch (Exception e) {
		}
	}

	private ImageLoader getLoadImage(final ImageView common_iv,
			final String url) {
		ImageLoader loader = CBH21Application.getInstance().getImageLoader();
		// The Volley ImageListener may first be called with a null bitmap before the network
		// result, which shows the default drawable until the real image arrives.
		loader.get(url, new ImageLoader.ImageListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				common_iv
						.setImageResource(R.drawable.newslist_item__common_defautl);
			}

			@Override
			public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
				if (response.getBitmap() != null) {
					common_iv.setImageBitmap(response.getBitmap());
					// Saving uses MyUtil.getFormatUrl(url) as the file name so the picture-set
					// grid can later find the file in cachePath.
					if (FileTools.checkSDcardMounted()) {
						BitmapUtil.saveImg(response.getBitmap(), cachePath,
								MyUtil.getFormatUrl(url));
					}

				} else {
					common_iv
							.setImageResource(R.drawable.newslist_item__common_defautl);
				}
			}
		});
		return loader;
	}

}
