/*
 * Backs a gain or loss ranking list that shows at most ten StockDetailsInfo rows, all in one
 * colour passed in by the creator. setInfos stores the array and refreshes the list. getView binds
 * name, id, latest value, change rate and change value, writing an empty string for each missing
 * field.
 */
package com.galvirel.cbh21mobile.ui.hangqing.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galvirel.cbh21mobile.CBH21Application;
import com.galvirel.cbh21mobile.R;
import com.galvirel.cbh21mobile.ui.hangqing.entity.StockDetailsInfo;
import com.galvirel.cbh21mobile.util.FontManager;

/**
 * 涨跌幅榜
 *
 */
public class StockChangeAdapter extends BaseAdapter {
	private Context mContext;
	/**
	 * Null until setInfos; may be longer than the ten rows displayed.
	 */
	private StockDetailsInfo[] mCurrentInfos;
	/**
	 * Colour value applied to the three numeric columns of every row.
	 */
	private int color;
	public StockChangeAdapter(Context context, int color) {
		mContext = context;
		this.color = color;
	}

	
	public StockDetailsInfo[] getInfos() {
		return mCurrentInfos;
	}

	@Override
	public int getCount() {
		// Caps the row count at ten: 25 entries give 10, 4 give 4, and null or empty gives 0.
		return mCurrentInfos != null && mCurrentInfos.length >= 1 ? mCurrentInfos.length > 10 ? 10 : mCurrentInfos.length : 0;
	}

	public void setInfos(StockDetailsInfo[] infos) {
		mCurrentInfos = infos;
		this.notifyDataSetChanged();
	}

	@Override
	public Object getItem(int position) {
		// Returns null for a null array or a position past its end.
		return mCurrentInfos != null && mCurrentInfos.length >= 1 && mCurrentInfos.length - 1 >= position ? mCurrentInfos[position]
				: null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		if (convertView == null || (viewHolder = (ViewHolder) convertView.getTag(R.id.tag_first)) == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.hangqing_up_down_item, parent, false);
			viewHolder = new ViewHolder();
			viewHolder.stockName = (TextView) convertView.findViewById(R.id.stock_name);
			viewHolder.stockId = (TextView) convertView.findViewById(R.id.stock_id);
			viewHolder.newestValue = (TextView)convertView.findViewById(R.id.newest_value);
			viewHolder.changeRate = (TextView)convertView.findViewById(R.id.change_rate);
			viewHolder.changeValue = (TextView)convertView.findViewById(R.id.change_value);
			// Colour is set once at inflate time; since every row uses the same colour, recycled
			// rows never need it reapplied.
			viewHolder.newestValue.setTextColor(color);
			viewHolder.changeRate.setTextColor(color);
			viewHolder.changeValue.setTextColor(color);
			convertView.setTag(R.id.tag_first, viewHolder);
		}
		Typeface mTypeface = CBH21Application.getInstance().getTypeface();
		// Reapplies fonts only when the application's typeface object differs from the one
		// recorded on this view.
		if (convertView != null && convertView.getTag(R.id.tag_second) != mTypeface) {
			FontManager.changeFonts(convertView, mTypeface);
			convertView.setTag(R.id.tag_second, mTypeface);
		}
		StockDetailsInfo info = (StockDetailsInfo) getItem(position);
		if (info != null) {
			// Empty fields are written as "" rather than skipped, so a recycled row never shows
			// text from its previous stock.
			if (TextUtils.isEmpty(info.marketName)) {
				viewHolder.stockName.setText("");
			} else {
				viewHolder.stockName.setText(info.marketName);
			}
			if (TextUtils.isEmpty(info.marketId)) {
				viewHolder.stockId.setText("");
			} else {
				viewHolder.stockId.setText(info.marketId);
			}
			if(TextUtils.isEmpty(info.newestValue)){
				viewHolder.newestValue.setText("");
			}else{
				viewHolder.newestValue.setText(info.newestValue);
			}
			if(TextUtils.isEmpty(info.changeRate)){
				viewHolder.changeRate.setText("");
			}else{
				viewHolder.changeRate.setText(info.changeRate);
			}
			if(TextUtils.isEmpty(info.changeValue)){
				viewHolder.changeValue.setText("");
			}else{
				viewHolder.changeValue.setText(info.changeValue);
			}
		}
		return convertView;
	}

	public final class ViewHolder {
		public TextView stockName;
		public TextView stockId;
		public TextView newestValue;
		public TextView changeRate;
		public TextView changeValue;
	}

}
