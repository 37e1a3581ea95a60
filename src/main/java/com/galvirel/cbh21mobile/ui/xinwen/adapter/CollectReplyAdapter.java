/*
 * Binds a list of saved replies (ReplyEntity) to rows showing the reply title, the user's location
 * and the reply content. Rows are recycled through a CollectReplyHolder kept in the view tag. A
 * null list is replaced by an empty one, and the constructor casts its context to
 * CollectionActivity.
 */
package com.galvirel.cbh21mobile.ui.xinwen.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galvirel.cbh21mobile.R;
import com.galvirel.cbh21mobile.ui.xinwen.CollectionActivity;
import com.galvirel.cbh21mobile.ui.xinwen.entity.ReplyEntity;

import java.util.ArrayList;
import java.util.List;

public class CollectReplyAdapter extends BaseAdapter {

	private static final String tag = "CollectReplyAdapter-->";
	private LayoutInflater mInflater;
	// 收藏列表
	public List<ReplyEntity> mList;

	private CollectionActivity activity;

	public CollectReplyAdapter(Context context, List<ReplyEntity> pList) {
		mInflater = LayoutInflater.from(context);
		if (pList != null) {
			mList = pList;
		} else {
			mList = new ArrayList<ReplyEntity>();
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
		// The row position is used as the item id.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = null;
		ReplyEntity entity = mList.get(position);
		if (getCount() != 0) {
			CollectReplyHolder holder;

			// Views are looked up once, when a row is inflated, and are later read back from the
			// holder in the tag.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.collect_reply_frag_item, null);
				holder = new CollectReplyHolder();
				holder.collect_replay_location = (TextView) convertView
						.findViewById(R.id.collect_replay_location);
				holder.collect_reply_title = (TextView) convertView
						.findViewById(R.id.collect_reply_title);
				holder.collect_replay_content = (TextView) convertView
						.findViewById(R.id.collect_replay_content);
				convertView.setTag(holder);
			} else {
				holder = (CollectReplyHolder) convertView.getTag();
			}
			// A null entry returns the row unchanged, so a recycled row keeps its previous texts.
			if (entity == null) {
				return convertView;
			}
			// Title, location and content are each trimmed, so none of them may be null.
			String desc = entity.getTitle().trim();
			String location = entity.getUserLocation().trim();
			String content = entity.getContent().trim();
			holder.collect_reply_title.setText(desc);
			holder.collect_replay_location.setText(location);
			holder.collect_replay_content.setText(content);
			view = convertView;
		}
		return view;

	}
}
