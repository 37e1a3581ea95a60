/*
 * Supplies the draggable grid of selected channel titles. It reads directly from the list passed
 * in, so reorders made on that list appear after a refresh. The first two positions are drawn
 * without the edit background, titles longer than four characters get a smaller text size, and one
 * position can be hidden while a drag is in progress.
 */
package com.galvirel.cbh21mobile.ui.xinwen.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galvirel.cbh21mobile.R;
import com.galvirel.cbh21mobile.ui.xinwen.entity.TitleEntity;
import com.galvirel.cbh21mobile.util.MyUtil;

import java.util.ArrayList;

/** 频道管理 可拖拽排序GridView适配器 */
public class DragAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	// 被隐藏的位置
	private int mHidePosition = -1;
	/** 所有的频道 */
	ArrayList<TitleEntity> list;
	private Context context;

	public DragAdapter(Context context, ArrayList<TitleEntity> channelList) {
		// The list is stored by reference, not copied, so changes the caller makes to it are what
		// this adapter shows.
		this.list = channelList;
		this.context = context;
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView tvTitle = null;
		// A passed-in row is reused only if its tag holds the title TextView; any other view is
		// replaced by a newly inflated row.
		if (convertView == null
				|| ((tvTitle = (TextView) convertView.getTag()) == null)) {
			convertView = mInflater.inflate(R.layout.news_title_edit_items,
					null);
			tvTitle = (TextView) convertView
					.findViewById(R.id.column_tv_newstitle);
			convertView.setTag(tvTitle);
		}
		tvTitle.setText(list.get(position).getTitleName());
		if (position == 0 || position == 1) {
			tvTitle.setBackgroundResource(context.getResources().getColor(
					R.color.transparent));
		} else {
			tvTitle.setBackgroundResource(R.drawable.title_edit_text_bg);
		}
		// Text size depends on title length: a five-character title uses 13 and a four-character
		// title uses 15, each converted by MyUtil.dp2sp.
		if (tvTitle.getText().length() > 4) {
			tvTitle.setTextSize(MyUtil.dp2sp(context, 13.0F));
		} else {
			tvTitle.setTextSize(MyUtil.dp2sp(context, 15.0F));
		}
		// Visibility is set on every call because recycled rows may still be invisible from an
		// earlier drag.
		if (mHidePosition == position) {
			convertView.setVisibility(View.INVISIBLE);
		} else {
			convertView.setVisibility(View.VISIBLE);
		}
		return convertView;
	}

	/** 设置隐藏的位置 */
	public void setItemHide(int hidePosition) {
		// mHidePosition is -1 when no cell is hidden; only a value of 0 or more triggers
		// notifyDataSetChanged here.
		this.mHidePosition = hidePosition;
		if (hidePosition >= 0) {
			notifyDataSetChanged();
		}
	}

}
