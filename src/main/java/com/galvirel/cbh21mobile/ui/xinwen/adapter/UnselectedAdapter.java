/*
 * Shows news column titles in a list or grid, one row per TitleEntity, with the id and name text
 * bound from the entity. addItems appends to the caller's own list object and calls
 * notifyDataSetChanged so the view redraws. Names longer than four characters get a smaller font.
 */
package com.galvirel.cbh21mobile.ui.xinwen.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galvirel.cbh21mobile.R;
import com.galvirel.cbh21mobile.ui.xinwen.entity.TitleEntity;
import com.galvirel.cbh21mobile.util.MyUtil;

import java.util.List;

public class UnselectedAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private List<TitleEntity> list;
	private Activity activity;
	
	public UnselectedAdapter(Activity ac,Context c,List<TitleEntity> l){
		mInflater = LayoutInflater.from(c);
		this.activity = ac;
		this.list = l;
	}
	
	/**
	 * Mutates the list passed to the constructor, since the adapter keeps that same reference
	 * instead of a copy.
	 */
	public void addItems(TitleEntity entity) {  
		list.add(entity);  
		notifyDataSetChanged();  
	}
	
	@Override
	public int getCount() {
		return list.size();//返回列表的长度  
	}
	@Override
	public Object getItem(int position) {//从列表里面取出位置为position的元素
		return list.get(position);
	}
	@Override
	public long getItemId(int position) {//继承下来的抽象方法
		return position;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TitleEntity entity = list.get(position);
		ViewHolder holder; 
		if (convertView == null) {  
		    convertView = mInflater.inflate(R.layout.news_title_edit_items2, null);  	
		    holder = new ViewHolder();  
		    holder.tvNewsId = (TextView) convertView
	                .findViewById(R.id.column_tv_id);
		    holder.tvNewsTitle = (TextView) convertView
	                .findViewById(R.id.column_tv_newstitle);
		    convertView.setTag(holder);  
		} else {  
		    holder = (ViewHolder) convertView.getTag();  
		}
		// The position is stored as a tag on the id view, so click handlers can find the row's
		// index.
		holder.tvNewsId.setTag(position);
		holder.tvNewsId.setText(entity.getTitleId());
		holder.tvNewsTitle.setText(entity.getTitleName());
		// Longer names use 13 instead of 15, converted by MyUtil.dp2sp. For example, a
		// two-character name gets 15 and a five-character name gets 13.
		if(holder.tvNewsTitle.getText().length() > 4){
			holder.tvNewsTitle.setTextSize(MyUtil.dp2sp(activity, 13));
		}else{
			holder.tvNewsTitle.setTextSize(MyUtil.dp2sp(activity, 15));
		}
		return convertView;
	}
	
	static class ViewHolder {  
		public TextView tvNewsId;
		public TextView tvNewsTitle;
	}
}
