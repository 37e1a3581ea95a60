/*
 * Turns a list of ItemEntity into list rows that each show one name. Recycled rows are reused
 * through a holder stored under one view tag. The app's current typeface is applied again only
 * when it differs from the one cached on the row under a second tag.
 */
package com.galvirel.cbh21mobile.ui.hangqing.adapter;

import java.util.List;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galvirel.cbh21mobile.CBH21Application;
import com.galvirel.cbh21mobile.R;
import com.galvirel.cbh21mobile.ui.hangqing.entity.ItemEntity;
import com.galvirel.cbh21mobile.util.FontManager;

/**
 * 板块/个股分类列表
 */
public class GeguAndBankuaiItemAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private List<ItemEntity> mList;

	public GeguAndBankuaiItemAdapter(LayoutInflater inflater, List<ItemEntity> list) {
		mInflater = inflater;
		mList = list;
	}

	@Override
	public int getCount() {
		// A null list counts as empty. getItem and getView index the list directly, so they rely
		// on being called only for positions below this count.
		return mList != null ? mList.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row position doubles as its id, so ids change whenever the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		// The assignment inside the condition pulls the holder from a recycled row. A row that has
		// no holder is inflated again rather than used without one.
		if (convertView == null || (viewHolder = (ViewHolder) convertView.getTag(R.id.tag_first)) == null) {
			convertView = mInflater.inflate(R.layout.hangqing_gegubankuai_item_list, parent, false);
			viewHolder = new ViewHolder();
			viewHolder.name = (TextView) convertView.findViewById(R.id.txt_name);
			convertView.setTag(R.id.tag_first, viewHolder);
		}
		Typeface mTypeface = CBH21Application.getInstance().getTypeface();
		// This compares references, so the whole row is walked by FontManager only when the
		// application's typeface object has changed since the row was last styled.
		if (convertView.getTag(R.id.tag_second) != mTypeface) {
			FontManager.changeFonts(convertView, mTypeface);
			convertView.setTag(R.id.tag_second, mTypeface);
		}
		ItemEntity item = mList.get(position);
		viewHolder.name.setText(item.name);
		return convertView;
	}

	public final class ViewHolder {
		public TextView name;
	}
}
