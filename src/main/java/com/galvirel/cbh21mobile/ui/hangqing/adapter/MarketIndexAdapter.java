/*
 * Backs a three-row list of market indexes from a StockDetailsInfo array. setInfos stores the
 * array and refreshes the list, and getView binds each row's name, total value and change text.
 * Each row is tinted up or down by the sign of its change rate. Rows are recycled through a holder
 * kept under tag_first. The app-wide typeface is applied once per view and recorded under
 * tag_second.
 */
package com.galvirel.cbh21mobile.ui.hangqing.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galvirel.cbh21mobile.CBH21Application;
import com.galvirel.cbh21mobile.R;
import com.galvirel.cbh21mobile.ui.hangqing.entity.StockDetailsInfo;
import com.galvirel.cbh21mobile.util.FontManager;
import com.galvirel.cbh21mobile.util.MyUtil;

public class MarketIndexAdapter extends BaseAdapter {
	private Context mContext;
	/**
	 * Set only through setInfos. It may be null or hold fewer than three entries, in which case
	 * getItem returns null for the missing positions.
	 */
	private StockDetailsInfo[] infos;
	private int mColorUp;
	private int mColorDown;
	public MarketIndexAdapter(Context context) {
		mContext = context;
		mColorUp = context.getResources().getColor(R.color.up_deep);
		mColorDown = context.getResources().getColor(R.color.down_deep);
	}

	
	public StockDetailsInfo[] getInfos() {
		return infos;
	}

	@Override
	public int getCount() {
		// Always three rows, whatever the array length; positions past the array get a null item
		// and are returned without new data bound.
		return 3;
	}

	public void setInfos(StockDetailsInfo[] infos) {
		this.infos = infos;
		this.notifyDataSetChanged();
	}

	@Override
	public Object getItem(int position) {
		// Bounds check: with two entries, positions 0 and 1 return them and position 2 returns
		// null; a null array returns null for every position.
		return infos != null && infos.length >= 1 && infos.length - 1 >= position ? infos[position]
				: null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		// Inflates only when there is no view to reuse or the reused view carries no holder under
		// tag_first; otherwise the cached holder is used and findViewById is skipped.
		if (convertView == null || (viewHolder = (ViewHolder) convertView.getTag(R.id.tag_first)) == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.hangqing_dp_item, parent, false);
			viewHolder = new ViewHolder();
			viewHolder.name = (TextView) convertView.findViewById(R.id.txt_name);
			viewHolder.state = (ImageView)convertView.findViewById(R.id.state);
			viewHolder.totalValue = (TextView)convertView.findViewById(R.id.total_value);
			viewHolder.change = (TextView)convertView.findViewById(R.id.change);
			viewHolder.gapLine = convertView.findViewById(R.id.gap_line);
			convertView.setTag(R.id.tag_first, viewHolder);
		}
		Typeface mTypeface = CBH21Application.getInstance().getTypeface();
		// Compares by reference with the typeface last applied to this view, so the view tree is
		// walked again only when the application's typeface object changes.
		if (convertView != null && convertView.getTag(R.id.tag_second) != mTypeface) {
			FontManager.changeFonts(convertView, mTypeface);
			convertView.setTag(R.id.tag_second, mTypeface);
		}
		StockDetailsInfo info = (StockDetailsInfo) getItem(position);
		if (info != null) {
			// Stays 0 when the rate is empty, which falls into the up branch below.
			int compare = 0;
			if (TextUtils.isEmpty(info.changeRate)) {
				viewHolder.change.setText("");
			} else {
				// Strips the percent sign before comparing with zero, e.g. "-1.25%" becomes
				// "-1.25"; a negative result selects the down colours.
				compare = MyUtil.compareDecimal(info.changeRate.replace("%", ""), "0");
				viewHolder.change.setText(info.changeRate);
			}
			// Every coloured view is recoloured on each bind, so a recycled row never keeps the
			// colour of the index it showed before.
			if(compare >= 0){
				viewHolder.state.setImageResource(R.drawable.go_up);
				viewHolder.change.setTextColor(mColorUp);
				viewHolder.totalValue.setTextColor(mColorUp);
				viewHolder.change.setTextColor(mColorUp);
				viewHolder.gapLine.setBackgroundColor(mColorUp);
				viewHolder.name.setTextColor(mColorUp);
			}else if(compare < 0){
				viewHolder.state.setImageResource(R.drawable.go_down);
				viewHolder.change.setTextColor(mColorDown);
				viewHolder.totalValue.setTextColor(mColorDown);
				viewHolder.change.setTextColor(mColorDown);
				viewHolder.gapLine.setBackgroundColor(mColorDown);
				viewHolder.name.setTextColor(mColorDown);
			}
			if (TextUtils.isEmpty(info.marketName)) {
				viewHolder.name.setText("");
			} else {
				viewHolder.name.setText(info.marketName);
			}
			if (TextUtils.isEmpty(info.totalValue)) {
				viewHolder.totalValue.setText("");
			} else {
				viewHolder.totalValue.setText(info.totalValue);
			}
			// Overwrites the change text set above with "changeValue(changeRate)", e.g.
			// "12.3(0.45%)"; a null changeValue leaves the change text set above.
			if (info.changeValue != null) {
				StringBuffer sb = new StringBuffer(info.changeValue);
				sb.append("(").append(info.changeRate).append(")");
				viewHolder.change.setText(sb.toString());
			}
		}
		return convertView;
	}

	public final class ViewHolder {
		public TextView name;
		public TextView totalValue;
		public TextView change;
		public ImageView state;
		public View gapLine;
	}

}
