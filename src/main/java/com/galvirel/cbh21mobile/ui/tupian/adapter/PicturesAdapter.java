/*
 * Binds picture-gallery entries to rows of the tuji_item layout: each row shows a title, a reply
 * count and one of three image arrangements chosen by the entry's numeric type. Image addresses
 * come from a JSON array string on the entry and are loaded into Volley NetworkImageViews through
 * the application's shared image loader. Row views are cached in a ViewHolder attached to the
 * recycled row. Tapping a row opens ImagePagerActivity with a NewsEntity built from the entry and
 * records two Baidu Mobile Stats events.
 */
package com.galvirel.cbh21mobile.ui.tupian.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.baidu.mobstat.StatService;
import com.galvirel.cbh21mobile.CBH21Application;
import com.galvirel.cbh21mobile.R;
import com.galvirel.cbh21mobile.ui.tupian.entity.PicturesEntity;
import com.galvirel.cbh21mobile.ui.tupian.imagepager.view.ImagePagerActivity;
import com.galvirel.cbh21mobile.ui.xinwen.entity.NewsEntity;
import com.galvirel.cbh21mobile.util.Logger;
import com.galvirel.cbh21mobile.util.MyUtil;
import com.galvirel.cbh21mobile.util.SharedPreferencesUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class PicturesAdapter extends BaseAdapter {
	private static final String tag = "PicturesAdapter-->";
	private Context mContext;
	private LayoutInflater mInflater;
	/**
	 * Never null, because both the constructor and setPicturesEntitys substitute an empty list for
	 * null input.
	 */
	public List<PicturesEntity> mList;
	private SharedPreferencesUtil spu;

	private Activity activity;
	
	/**
	 * ctx must be an Activity, since it is cast for starting the pager activity and for the click
	 * statistics; any other Context fails the cast here.
	 */
	public PicturesAdapter(Context ctx, List<PicturesEntity> pList) {
		mContext = ctx;
		mInflater = LayoutInflater.from(ctx);
		if (pList != null) {
			mList = pList;
		} else {
			mList = new ArrayList<PicturesEntity>();
		}

		spu = new SharedPreferencesUtil(mContext, "common_sp");
		activity = (Activity) ctx;
	}

	public void setPicturesEntitys(List<PicturesEntity> list) {
		if (list != null) {
			mList = list;
		} else {
			mList = new ArrayList<PicturesEntity>();
		}
		notifyDataSetChanged();
	}

	/**
	 * Returns the backing list itself rather than a copy.
	 */
	public List<PicturesEntity> getNewsEntities() {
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
		// The row position doubles as its id, so ids are not stable across data changes.
		return position;
	}

	@Override
	public View getView(final int position, View convertView,
			ViewGroup parent) {
		PicturesEntity picsEntity = mList.get(position);
		final int pos=position;

		if (getCount() == 0)
			return null;
		final ViewHolder holder;
		// A new row looks up the views of all three arrangements once and stores them on its tag;
		// recycled rows reuse those references.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.tuji_item, null);
			holder = new ViewHolder();

			holder.picDesc = (TextView) convertView.findViewById(R.id.tuji_desc);
			holder.picReplyCount = (TextView) convertView.findViewById(R.id.tuji_reply_count_text);
			initType0(convertView, holder);
			initType1(convertView, holder);
			initType2(convertView, holder);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		String desc = picsEntity.getTitle().trim();
		String follow = picsEntity.getFollowNum().trim();
		final String type = picsEntity.getType();

		holder.picDesc.setText(desc);
		holder.picReplyCount.setText(follow + "\u8bc4");
		// The count text is set first, then the view is hidden when the count is empty or "0"; for
		// example "12" shows with its suffix while "0" hides the view.
		if (TextUtils.isEmpty(follow)||TextUtils.equals("0", follow)) {
			holder.picReplyCount.setVisibility(View.GONE);
		} else {
			holder.picReplyCount.setVisibility(View.VISIBLE);
		}

		// Integer.valueOf throws on a non-numeric type; a number other than 0, 1 or 2 matches no
		// case, so the image areas keep the visibility left from the row's previous binding. Each
		// case shows its own area and hides the other two.
		switch (Integer.valueOf(type)) {
		case 0:
			setDataType0(holder, picsEntity);

			holder.LayoutType1.setVisibility(View.GONE);
			holder.LayoutType2.setVisibility(View.GONE);
			holder.picIV.setVisibility(View.VISIBLE);
			break;
		case 1:
			setDataType1(holder, picsEntity);

			holder.LayoutType1.setVisibility(View.VISIBLE);
			holder.LayoutType2.setVisibility(View.GONE);
			holder.picIV.setVisibility(View.GONE);
			break;
		case 2:
			setDataType2(holder, picsEntity);

			holder.LayoutType1.setVisibility(View.GONE);
			holder.LayoutType2.setVisibility(View.VISIBLE);
			holder.picIV.setVisibility(View.GONE);
			break;
		}
		// A new listener is attached on every bind, replacing the one from the row's previous
		// item, so a click always uses this position's entity.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(mContext,ImagePagerActivity.class);
				NewsEntity news=new NewsEntity();
				news.setPicsId(picsEntity.getPicsId());
				news.setProgramId(picsEntity.getProgramId());
				news.setTitle(picsEntity.getTitle());
				intent.putExtra("NewsEntity", news);
				activity.startActivity(intent);
				activity.overridePendingTransition(R.anim.push_right_in,
						R.anim.push_left_out);

				// record news click statistics
				String area=MyUtil.getProgramName(activity, news.getProgramId());
				// Shadows the outer type; this is the name looked up for type code 3 and is used
				// only in the news_newstype event.
				String type=MyUtil.getTypeName(activity, 3);
				// The event value joins the program name, the picture-list label and the 1-based
				// position, so position 0 is logged as item 1.
				StatService.onEvent(activity, "news_click",area+":"+activity.getResources().getString(R.string.tu_pian_lie_biao)+":"+(pos+1));
				// record news type statistics
				StatService.onEvent(activity, "news_newstype", area+":"+ type);
			}
		});

		return convertView;
	}

	private void initType0(View convertView, ViewHolder holder) {
		holder.picIV = (NetworkImageView) convertView
				.findViewById(R.id.tuji_iv0);
	}

	/**
	 * initType0, initType1 and initType2 only cache the views of each arrangement; the setDataType
	 * methods fill them.
	 */
	private void initType1(View convertView, ViewHolder holder) {
		holder.LayoutType1 = (LinearLayout) convertView
				.findViewById(R.id.tuji_type1_layout);
		holder.type1_iv0 = (NetworkImageView) convertView
				.findViewById(R.id.tuji_type1_iv0);
		holder.type1_iv1 = (NetworkImageView) convertView
				.findViewById(R.id.tuji_type1_iv1);
		holder.type1_iv2 = (NetworkImageView) convertView
				.findViewById(R.id.tuji_type1_iv2);
	}

	private void initType2(View convertView, ViewHolder holder) {
		holder.LayoutType2 = (LinearLayout) convertView
				.findViewById(R.id.tuji_type2_layout);
		holder.type2_iv0 = (NetworkImageView) convertView
				.findViewById(R.id.tuji_type2_iv0);
		// sub image 1
		holder.type2_iv1 = (NetworkImageView) convertView
				.findViewById(R.id.tuji_type2_iv1);
		// sub image 2
		holder.type2_iv2 = (NetworkImageView) convertView
				.findViewById(R.id.tuji_type2_iv2);
	}

	/**
	 * Shows the first URL of the JSON array; an empty array leaves the image as it was, and a
	 * parse failure logs and shows the type-0 default drawable.
	 */
	private void setDataType0(ViewHolder holder, PicturesEntity picsEntity) {

		try {
			// load images
			JSONArray array = new JSONArray(picsEntity.getPicUrls());
			ArrayList<String> urls = new ArrayList<String>();
			for (int i = 0; i < array.length(); i++) {
				urls.add(array.get(i).toString());
			}
			if (urls.size() > 0) {

				Logger.d("\u52a0\u8f7dsetDataType0","");
				holder.picIV.setImageUrl(urls.get(0), CBH21Application
						.getInstance().getImageLoader());
				

			}

		} catch (Exception e) {
			MyUtil.writeLog(tag + "setDataType0: " + e.toString());
			holder.picIV.setImageResource(R.drawable.tuji_type0_default);
		}
	}

	/**
	 * Needs at least three URLs and uses the first three, ignoring any extra; with fewer nothing
	 * is set, and a parse failure puts default drawables on all three views.
	 */
	private void setDataType1(ViewHolder holder, PicturesEntity picsEntity) {
		try {
			// load images
			JSONArray array = new JSONArray(picsEntity.getPicUrls());
			ArrayList<String> list = new ArrayList<String>();
			for (int i = 0; i < array.length(); i++) {
				list.add(array.get(i).toString());
			}
			if (list.size() > 2) {
				Logger.d("\u52a0\u8f7dsetDataType1","");
				holder.type1_iv0.setImageUrl(list.get(0), CBH21Application
						.getInstance().getImageLoader());

				holder.type1_iv1.setImageUrl(list.get(1), CBH21Application
						.getInstance().getImageLoader());

				holder.type1_iv2.setImageUrl(list.get(2), CBH21Application
						.getInstance().getImageLoader());

			}
		} catch (Exception e) {
			MyUtil.writeLog(tag + "setDataType1: " + e.toString());
			holder.type1_iv0.setImageResource(R.drawable.tuji_type1_default);
			holder.type1_iv1.setImageResource(R.drawable.tuji_type2_default);
			holder.type1_iv2.setImageResource(R.drawable.tuji_type2_default);
		}
	}

	/**
	 * Same rule as setDataType1 for the type-2 views: three or more URLs fill them in order, fewer
	 * change nothing, and a JSON error falls back to default drawables.
	 */
	private void setDataType2(ViewHolder holder, PicturesEntity picsEntity) {
		try {
			// load images
			JSONArray array = new JSONArray(picsEntity.getPicUrls());
			ArrayList<String> list = new ArrayList<String>();
			for (int i = 0; i < array.length(); i++) {
				list.add(array.get(i).toString());
			}
			if (list.size() > 2) {
				Logger.d("\u52a0\u8f7dsetDataType2","");
				holder.type2_iv0.setImageUrl(list.get(0), CBH21Application
						.getInstance().getImageLoader());

				holder.type2_iv1.setImageUrl(list.get(1), CBH21Application
						.getInstance().getImageLoader());

				holder.type2_iv2.setImageUrl(list.get(2), CBH21Application
						.getInstance().getImageLoader());

			}
		} catch (Exception e) {
			MyUtil.writeLog(tag + "setDataType2: " + e.toString());
			holder.type2_iv0.setImageResource(R.drawable.tuji_type2_default);
			holder.type2_iv1.setImageResource(R.drawable.tuji_type2_default);
			holder.type2_iv2.setImageResource(R.drawable.tuji_type1_default);
		}
	}
}
