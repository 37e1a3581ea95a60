/*
 * Feeds the image grid inside one picture-set row of the news list, with one cell per picture URL.
 * For each cell it first tries a bitmap file in cachePath named by MyUtil.getFormatUrl(url), and
 * otherwise loads through the shared Volley ImageLoader, which writes the file back. Clicking any
 * cell acts on the whole entity: with redirectType 0 it opens ImagePagerActivity, updates read
 * state and sends statistics. With another value it returns the entity to the activity that
 * started the host and finishes it.
 */
package com.galvirel.cbh21mobile.ui.xinwen.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.baidu.mobstat.StatService;
import com.galvirel.cbh21mobile.CBH21Application;
import com.galvirel.cbh21mobile.R;
import com.galvirel.cbh21mobile.ui.common.db.ReadListDAO;
import com.galvirel.cbh21mobile.ui.tupian.imagepager.view.ImagePagerActivity;
import com.galvirel.cbh21mobile.ui.xinwen.entity.NewsEntity;
import com.galvirel.cbh21mobile.util.BitmapUtil;
import com.galvirel.cbh21mobile.util.FileTools;
import com.galvirel.cbh21mobile.util.MyUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class NewsListItemTujiAdapter extends BaseAdapter {
	private static final String tag = "NewsListItemTujiAdapter-->";
	public List<String> mList;
	private Context mContext;
	/**
	 * Position of the owning row in the outer news list, not of the grid cell; it is used only for
	 * the click statistic.
	 */
	private int position;
	private LayoutInflater mInflater;
	private NewsEntity newsEntity;
	private ReadListDAO dao;
	private Activity activity;
	private String cachePath;
	int redirectType = 0;

	public NewsListItemTujiAdapter(Context pContext, List<String> pList,
			NewsEntity newsEntity, int position) {
		this.position = position;
		mContext = pContext;
		// The context must be an Activity, because the cast fails otherwise and setListener2 calls
		// setResult and finish on it.
		activity = (Activity) mContext;
		mInflater = LayoutInflater.from(pContext);
		if (pList != null) {
			mList = pList;
		} else {
			mList = new ArrayList<String>();
		}
		this.newsEntity = newsEntity;
		dao = ReadListDAO.getInstance(mContext);
		if (FileTools.checkSDcardMounted()) {// 判断是否有sdcard
			cachePath = mContext.getExternalCacheDir().getPath() + "/cache";
		} else {
			cachePath = mContext.getCacheDir().getPath();
		}
	}
	
	public NewsListItemTujiAdapter(Context pContext, List<String> pList,
			NewsEntity newsEntity, int position,int redirectType) {
		this.position = position;
		mContext = pContext;
		activity = (Activity) mContext;
		mInflater = LayoutInflater.from(pContext);
		if (pList != null) {
			mList = pList;
		} else {
			mList = new ArrayList<String>();
		}
		this.newsEntity = newsEntity;
		dao = ReadListDAO.getInstance(mContext);
		if (FileTools.checkSDcardMounted()) {// 判断是否有sdcard
			cachePath = mContext.getExternalCacheDir().getPath() + "/cache";
		} else {
			cachePath = mContext.getCacheDir().getPath();
		}
		
		// Any value other than 0 switches cell clicks from navigation to returning a result.
		this.redirectType = redirectType;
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

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The parameter position here is the cell index and shadows the field holding the row
		// position.
		String url = mList.get(position);
		Holder holder = null;
		if (getCount() != 0) {
			if (convertView == null) {
				convertView = mInflater.inflate(
						R.layout.news_headline_tem_tuji, null);
				holder = new Holder();
				holder.newslist_item_tuji_iv = (ImageView) convertView
						.findViewById(R.id.newslist_item_tuji_iv);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			
			File file = new File(this.cachePath, MyUtil.getFormatUrl(url));

			// The disk file is read only when external storage is mounted and the file holds more
			// than one byte. Without mounted storage, every cell goes to the ImageLoader even
			// though cachePath then points to internal cache.
			if (FileTools.checkSDcardMounted() && file.exists() && file.length() > 1) {
				Bitmap bm = BitmapFactory.decodeFile(file.getPath());
				holder.newslist_item_tuji_iv.setImageBitmap(bm);
			} else {
				getLoadImage(holder.newslist_item_tuji_iv, url);
			}
			// The listener is reattached on every bind, so a recycled cell always reflects this
			// adapter's mode.
			if (redirectType == 0) {
				setListener(convertView);
			}else{
				setListener2(convertView);
			}
		}
		return convertView;
	}

	private void setListener(View v) {
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				// Every cell opens the same entity in the pager; which picture was tapped is not
				// passed along.
				newsEntity.setNewsReadtime(System.currentTimeMillis() + "");
				intent.setClass(mContext, ImagePagerActivity.class);
				intent.putExtra("NewsEntity", newsEntity);
				mContext.startActivity(intent);
				MyUtil.setActivityAnimation(mContext);

				// Same read bookkeeping as the outer list: refresh the time by title if known,
				// otherwise store the entity. Unlike the outer list, no text is greyed here.
				boolean hasRead = dao.queryReadNewsList(newsEntity);
				if (hasRead) {
					dao.updateReadTime(System.currentTimeMillis(),
							newsEntity.getTitle());
				} else {
					dao.saveReadNewsList(newsEntity);
				}
				String programName = MyUtil.getProgramName(activity,newsEntity.getProgramId());
				StatService.onEvent(activity, "news_click", programName+":"+activity.getResources().getString(R.string.tu_pian_lie_biao)+":"+(position+1));
				StatService.onEvent(activity, "news_newstype", programName+":"+activity.getResources().getString(R.string.tu_ji));
				}
		});
	}
	private void setListener2(View v){
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent data = new Intent();
				data.putExtra("NewsEntity", newsEntity);
				// The result must be set before finish so the caller's onActivityResult receives
				// RESULT_OK with the NewsEntity extra.
				activity.setResult(Activity.RESULT_OK, data);
				MyUtil.writeLog(tag+newsEntity.toString());
				activity.finish();
				MyUtil.setBackActivityAnimation(activity);
			}
		});
	}

	private ImageLoader getLoadImage(final ImageView common_iv,
			final String url) {
		ImageLoader loader = CBH21Application.getInstance().getImageLoader();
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
					// Writing to cachePath with the formatted URL name is what lets getView find
					// the file on a later bind instead of reloading.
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
