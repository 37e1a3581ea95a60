/*
 * Binds a list of saved picture sets (PicsDetailEntity) to rows showing a title, a reply count and
 * a network image. The image is loaded through the application's shared Volley ImageLoader. Rows
 * are recycled through a CollectPicsHolder kept in the view tag. A null list is replaced by an
 * empty one, and the constructor casts its context to CollectionActivity.
 */
package com.galvirel.cbh21mobile.ui.xinwen.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.galvirel.cbh21mobile.CBH21Application;
import com.galvirel.cbh21mobile.R;
import com.galvirel.cbh21mobile.ui.tupian.entity.PicsDetailEntity;
import com.galvirel.cbh21mobile.ui.tupian.imagepager.view.ImagePagerActivity;
import com.galvirel.cbh21mobile.ui.xinwen.CollectionActivity;
import com.galvirel.cbh21mobile.ui.xinwen.entity.NewsEntity;
import com.galvirel.cbh21mobile.util.MyUtil;

import java.util.ArrayList;
import java.util.List;

/** 收藏图集的Adapter */
public class CollectPicsAdapter extends BaseAdapter {

	private static final String tag = "PicturesAdapter-->";
	private Context mContext;
	private LayoutInflater mInflater;
	// 收藏列表
	public List<PicsDetailEntity> mList;

	private CollectionActivity activity;
	public CollectPicsAdapter(Context context, List<PicsDetailEntity> pList) {
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
		if (pList != null) {
			mList = pList;
		} else {
			mList = new ArrayList<PicsDetailEntity>();
		}
		activity = (CollectionActivity) context;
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
		// The position is used as the row id.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = null;
		PicsDetailEntity picsEntity = mList.get(position);

		if (getCount() != 0) {
			CollectPicsHolder holder;

			// Child views are looked up only when a row is inflated; recycled rows get them back
			// from the holder in their tag.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.collect_pics_frag_item,
						null);
				holder = new CollectPicsHolder();
				holder.picDesc = (TextView) convertView
						.findViewById(R.id.collect_pics_desc);
				holder.picReplyCount = (TextView) convertView
						.findViewById(R.id.collect_pics_reply_count_text);
				holder.picIV = (NetworkImageView) convertView
						.findViewById(R.id.collect_pics_iv);
				convertView.setTag(holder);
			} else {
				holder = (CollectPicsHolder) convertView.getTag();
			}
			// Title and follow count are trimmed here, so both must be non-null for every item.
			String desc = picsEntity.getTitle().trim();
			String follow = picsEntity.getFollowNum().trim();
			holder.picDesc.setText(desc);
			// The text is always set, but the next check decides whether it is visible: "12" shows
			// as "12评", while an empty count or "0" hides the view.
			holder.picReplyCount.setText(follow + "评");
			if (TextUtils.isEmpty(follow) || TextUtils.equals("0", follow)) {
				holder.picReplyCount.setVisibility(View.GONE);
			} else {
				holder.picReplyCount.setVisibility(View.VISIBLE);
			}
			// The image is bound on every call, so a recycled row never keeps the previous item's
			// picture.
			setDataType0(holder, picsEntity);
			view = convertView;
		}
		return view;

	}
	
	/** 设置View的监听事件 */
	private void setListener(View convertView, final PicsDetailEntity picsEntity) {
		// Tapping a row opens ImagePagerActivity, started for result with request code 101, and
		// passes a NewsEntity that carries only the picture set's picsId and programId.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, ImagePagerActivity.class);
				NewsEntity news = new NewsEntity();
				news.setPicsId(picsEntity.getPicsId());
				news.setProgramId(picsEntity.getProgramId());
				intent.putExtra("NewsEntity", news);
				activity.startActivityForResult(intent, 101);
				MyUtil.setActivityAnimation(activity);
			}
		});
		// Returning false leaves the long press unconsumed, so other long-click handling still
		// runs.
		convertView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				return false;
			}
		});
	}


	/** 数据类型为0的情况 */
	private void setDataType0(CollectPicsHolder holder,
			PicsDetailEntity picsEntity) {
		// The URL comes from getPicsList, and the image is loaded by the shared ImageLoader from
		// CBH21Application.
		try {
			holder.picIV.setImageUrl(picsEntity.getPicsList(), CBH21Application
					.getInstance().getImageLoader());
		} catch (Exception e) {
			// Any exception while setting the URL is logged with the adapter tag, and the default
			// picture-set drawable is shown instead.
			MyUtil.writeLog(tag + "setDataType0: " + e.toString());
			holder.picIV.setImageResource(R.drawable.tuji_type0_default);
		}
	}

}
