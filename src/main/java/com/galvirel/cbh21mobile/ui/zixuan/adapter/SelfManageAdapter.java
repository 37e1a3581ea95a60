/*
 * Shows a list of StockDetailsInfo rows, each with a name, an id, a "to top" image and a warning
 * icon. getView reuses rows through a ViewHolder stored under the tag_first key. It reapplies the
 * app typeface only when the typeface stored under tag_second differs, then fills in the fields. A
 * tap on the to-top image carries the row position as its tag and goes through the adapter's own
 * onClick to the listener given to setOnClickListener. A tap on the warning icon opens
 * WarningActivity for that row's item.
 */
package com.galvirel.cbh21mobile.ui.zixuan.adapter;

import android.app.Activity;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galvirel.cbh21mobile.CBH21Application;
import com.galvirel.cbh21mobile.R;
import com.galvirel.cbh21mobile.ui.hangqing.entity.StockDetailsInfo;
import com.galvirel.cbh21mobile.ui.zixuan.WarningActivity;
import com.galvirel.cbh21mobile.util.FontManager;
import com.galvirel.cbh21mobile.util.Logger;
import com.galvirel.cbh21mobile.util.MyUtil;

import java.util.List;

public class SelfManageAdapter extends ArrayAdapter<StockDetailsInfo> implements View.OnClickListener {

	private int mResourceId;
	/**
	 * Receives to-top taps forwarded by onClick; while it is null those taps are dropped.
	 */
	private View.OnClickListener mOnClickListener;
	private Activity mContext;

	public SelfManageAdapter(Activity context, int textViewResourceId, List<StockDetailsInfo> objects) {
		super(context, textViewResourceId, objects);
		
		this.mResourceId = textViewResourceId;
		this.mContext = context;
	}
	
	public void setOnClickListener(View.OnClickListener onClickListener){
		this.mOnClickListener = onClickListener;
	}
	
	/**
	 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		// The holder is assigned inside the condition, so a recycled view that has no holder under
		// tag_first is treated like a missing view and inflated afresh.
		if(convertView == null || (viewHolder = (ViewHolder) convertView.getTag(R.id.tag_first)) == null){
			
			// Inflating with a null root drops the root layout params from the XML, which is why
			// MATCH_PARENT params are set on the next lines.
			convertView = LayoutInflater.from(this.mContext).inflate(this.mResourceId, null);
			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			convertView.setLayoutParams(params);
			
			viewHolder = new ViewHolder();
			viewHolder.name = (TextView) convertView.findViewById(R.id.item_title);
			viewHolder.code = (TextView) convertView.findViewById(R.id.item_title2);
			viewHolder.drag = (ImageView) convertView.findViewById(R.id.hand_id);
			viewHolder._top = (ImageView) convertView.findViewById(R.id.to_top);
			viewHolder._warning = (ImageView) convertView.findViewById(R.id.warning);
			
			convertView.setTag(R.id.tag_first, viewHolder);		
		}
		
		//设置字体
        Typeface typeface = CBH21Application.getInstance().getTypeface();
        // The tag_second tag remembers the typeface object last applied. Compared by reference, it
        // makes FontManager walk the view tree only for fresh rows or after the app typeface
        // changes.
        if(convertView!=null && convertView.getTag(R.id.tag_second)!=typeface){
            FontManager.changeFonts(convertView, typeface);
            convertView.setTag(R.id.tag_second, typeface);
        }
		
		final StockDetailsInfo table = getItem(position);
		if (null != table) {
			
			viewHolder.name.setText(TextUtils.isEmpty(table.marketName) ? "" : table.marketName);
			viewHolder.code.setText(TextUtils.isEmpty(table.marketId) ? "" : table.marketId);
			// The tag is reset on every bind because a recycled row can now show a different
			// position, and the shared onClick tells rows apart by this tag.
			viewHolder._top.setTag(Integer.valueOf(position));
			viewHolder._top.setOnClickListener(this);
			
			//判断提示图标
			if (MyUtil.compareDecimal("0", table.heightPrice) == 0
					&& MyUtil.compareDecimal("0", table.todayChangeRate) == 0
					&& MyUtil.compareDecimal("0", table.lowPrice) == 0
					&& (TextUtils.isEmpty(table.isNotice) || !"1".equals(table.isNotice) )
					&& (TextUtils.isEmpty(table.isNews) || !"1".equals(table.isNews) )) {
				// The normal icon is used only when MyUtil.compareDecimal reports the high price,
				// change rate and low price all equal to "0" and neither isNotice nor isNews is
				// "1". Any other combination gets the pressed icon.
				viewHolder._warning.setImageResource(R.drawable.self_warning_normal);
			}else {
				viewHolder._warning.setImageResource(R.drawable.self_warning_pressed);
			}
			// A new listener is made on each bind and captures the final table, so a recycled row
			// opens the item it shows now, not an earlier one.
			viewHolder._warning.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Logger.d("点击提醒", "");
					WarningActivity.start(mContext, table);
				}
			});
		}
		
		return convertView;
	}

	public final class ViewHolder {
		public TextView name;
		public TextView code;
		public ImageView _top;
		public ImageView _warning;
		public ImageView drag;
	}

	@Override
	public void onClick(View v) {
		// Passes the tapped view through unchanged, so the receiver reads the Integer position
		// from its tag.
		if(this.mOnClickListener != null){
			this.mOnClickListener.onClick(v);
		}
	}
}
