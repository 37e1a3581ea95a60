/*
 * Binds a list of saved NewsEntity articles to rows showing title, add time and a type icon with a
 * divider. Rows are recycled through a CollectArticleHolder kept in the view tag. A null list from
 * the caller is replaced by an empty one. The constructor casts its context to CollectionActivity,
 * so the adapter must be created with that activity as its context.
 */
package com.galvirel.cbh21mobile.ui.xinwen.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galvirel.cbh21mobile.R;
import com.galvirel.cbh21mobile.ui.xinwen.CollectionActivity;
import com.galvirel.cbh21mobile.ui.xinwen.entity.NewsEntity;

import java.util.ArrayList;
import java.util.List;

/** 收藏文章的Adapter */
public class CollectArticleAdapter extends BaseAdapter {

	private static final String tag = "CollectArticleAdapter-->";
	private Context mContext;
	private LayoutInflater mInflater;
	// 收藏列表
	public List<NewsEntity> mList;

	private CollectionActivity activity;

	public CollectArticleAdapter(Context context, List<NewsEntity> pList) {
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
		if (pList != null) {
			mList = pList;
		} else {
			mList = new ArrayList<NewsEntity>();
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
		// The row position doubles as its id, so ids are not stable across changes to mList.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Stays null unless the list has items, in which case the method returns null for an empty
		// list.
		View view = null;
		if (getCount() != 0) {
			NewsEntity entity = mList.get(position);
			CollectArticleHolder holder;

			// A new row is inflated and its child views are looked up once; a recycled row reuses
			// the holder stored in its tag.
			if (convertView == null) {
				convertView = mInflater.inflate(
						R.layout.collect_article_frag_item, null);
				holder = new CollectArticleHolder();
				holder.common_type_iv = (ImageView) convertView
						.findViewById(R.id.collect_article_type_iv);
				holder.common_addtime = (TextView) convertView
						.findViewById(R.id.collect_article_addtime);
				holder.common_divide = convertView
						.findViewById(R.id.collect_article_divide);
				holder.common_title = (TextView) convertView
						.findViewById(R.id.collect_article_common_title_text);
				convertView.setTag(holder);
			} else {
				holder = (CollectArticleHolder) convertView.getTag();
			}
			// A null entry returns the row as it is, so a recycled row keeps the title, time and
			// icon it showed last.
			if (entity == null) {
				return convertView;
			}
			// A null title or add time stays null here and is skipped by the
			// checks below.
			String desc = entity.getTitle() == null ? null : entity.getTitle().trim();
			// Title and add time are trimmed before display, so surrounding spaces never reach the
			// row.
			String addtime = entity.getAddtime() == null ? null : entity.getAddtime().trim();
			if (desc != null) {
				holder.common_title.setText(desc);
			}
			if (addtime != null) {
				holder.common_addtime.setText(addtime);
			}
			// The type must be a non-null string holding a decimal integer; for example " 4 "
			// trims to "4" and picks the video icon.
			String type = entity.getType().trim();
			switch (Integer.valueOf(type)) {
			// Type 0 hides both the icon and the divider, while each of the other listed types
			// shows both of them.
			case 0: // 无图
				holder.common_type_iv.setVisibility(View.GONE);
				holder.common_divide.setVisibility(View.GONE);
				break;
			case 1: // 原创
				holder.common_type_iv.setVisibility(View.VISIBLE);
				holder.common_divide.setVisibility(View.VISIBLE);
				holder.common_type_iv.setBackgroundResource(R.drawable.yuanchuang);
				break;
			case 2: // 专题
				holder.common_type_iv.setVisibility(View.VISIBLE);
				holder.common_divide.setVisibility(View.VISIBLE);
				holder.common_type_iv.setBackgroundResource(R.drawable.zhuanti);
				break;
			// Type 3 makes the icon visible without setting a background, so the icon shows
			// whatever background the row view already has.
			case 3: // 图集
				holder.common_divide.setVisibility(View.VISIBLE);
				holder.common_type_iv.setVisibility(View.VISIBLE);
				break;
			case 4: // 视频
				holder.common_divide.setVisibility(View.VISIBLE);
				holder.common_type_iv.setVisibility(View.VISIBLE);
				holder.common_type_iv.setBackgroundResource(R.drawable.shipin);
				break;
			case 5: // 推广
				holder.common_divide.setVisibility(View.VISIBLE);
				holder.common_type_iv.setVisibility(View.VISIBLE);
				holder.common_type_iv.setBackgroundResource(R.drawable.tuiguang);
				break;
			case 6: // 独家
				holder.common_divide.setVisibility(View.VISIBLE);
				holder.common_type_iv.setVisibility(View.VISIBLE);
				holder.common_type_iv.setBackgroundResource(R.drawable.dujia);
				break;
			}
			// Only a fully bound row is returned through view; values outside 0 to 6 leave the
			// icon and divider visibility as the reused row had them.
			view = convertView;
		}
		return view;

	}
}
