/*
 * Backs a horizontally scrollable sector table whose rows follow a shared header scroll view. Each
 * inflated row registers a listener on the header that smooth-scrolls the row's own
 * HorizontalScrollView to the header's offset, keeping columns aligned. getView binds ten data
 * columns from a StockBankuaiInfo and colours the latest value and rate by the sign of the change
 * rate. It also replays a fade on a black shade view on every bind. setInfos only replaces the
 * array.
 */
package com.galvirel.cbh21mobile.ui.hangqing.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import com.galvirel.cbh21mobile.CBH21Application;
import com.galvirel.cbh21mobile.R;
import com.galvirel.cbh21mobile.ui.common.view.CHScrollView;
import com.galvirel.cbh21mobile.ui.hangqing.entity.StockBankuaiInfo;
import com.galvirel.cbh21mobile.util.FontManager;
import com.galvirel.cbh21mobile.util.MyUtil;

public class StockBankuaiAdapter extends BaseAdapter {
	/**
	 * May be null or shorter than ten; positions past its end bind no data.
	 */
	private StockBankuaiInfo[] mInfos;
	private CHScrollView mHeadScrollView;
	private LayoutInflater mInflater;
	public StockBankuaiAdapter(LayoutInflater inflater, CHScrollView ls) {
		mHeadScrollView = ls;
		mInflater = inflater;
	}

	@Override
	public int getCount() {
		// Fixed at ten rows regardless of the array length.
		return 10;
	}

	@Override
	public Object getItem(int position) {
		return mInfos != null && mInfos.length > position ? mInfos[position]
				: null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		if (convertView == null
				|| (viewHolder = (ViewHolder) convertView
						.getTag(R.id.tag_first)) == null) {
			convertView = mInflater.inflate(R.layout.stock_bankuai_list_item,
					parent, false);
			viewHolder = new ViewHolder();
			HorizontalScrollView scrollView = (HorizontalScrollView) convertView
					.findViewById(R.id.item_scroll);
			viewHolder.shade = convertView.findViewById(R.id.shade);
			// Each holder loads its own Animation instance, so rows do not share animation state.
			viewHolder.mAnimation = AnimationUtils.loadAnimation(
					mInflater.getContext(), R.anim.stock_alpha);
			// Each newly inflated row adds its own listener to the header's, so every row follows
			// header scrolling.
			mHeadScrollView
					.setOnScrollChangedListener(new OnScrollChangedListenerImp(
							scrollView));
			viewHolder.name = (TextView) convertView
					.findViewById(R.id.item_title);
			viewHolder.nameId = (TextView) convertView
					.findViewById(R.id.item_title2);

			viewHolder.change_rate = (TextView) convertView
					.findViewById(R.id.item_data1);

			viewHolder.change_rate3 = (TextView) convertView
					.findViewById(R.id.item_data2);

			viewHolder.ledStock = (TextView) convertView
					.findViewById(R.id.item_data3);
			viewHolder.amount = (TextView) convertView
					.findViewById(R.id.item_data4);
			viewHolder.total = (TextView) convertView
					.findViewById(R.id.item_data5);
			viewHolder.newest = (TextView) convertView
					.findViewById(R.id.item_data6);
			viewHolder.handoff = (TextView) convertView
					.findViewById(R.id.item_data7);
			viewHolder.handoff3 = (TextView) convertView
					.findViewById(R.id.item_data8);
			viewHolder.total_value = (TextView) convertView
					.findViewById(R.id.item_data9);
			viewHolder.circulated_stock_value = (TextView) convertView
					.findViewById(R.id.item_data10);
			convertView.setTag(R.id.tag_first, viewHolder);
		}
		Typeface mTypeface = CBH21Application.getInstance().getTypeface();
		if (convertView != null
				&& convertView.getTag(R.id.tag_second) != mTypeface) {
			FontManager.changeFonts(convertView, mTypeface);
			convertView.setTag(R.id.tag_second, mTypeface);
		}
		StockBankuaiInfo info = (StockBankuaiInfo) getItem(position);
		if (info != null) {
			Context context = mInflater.getContext();
			viewHolder.name.setText(info.marketName);
			// nameId shows the market identifier beneath the name.
			viewHolder.nameId.setText(info.marketId);
			// A falling sector takes the down colour; zero counts as a rise.
			int color = context.getResources().getColor(MyUtil.compareDecimal(
					info.changeRate, "0") < 0 ? R.color.down_deep : R.color.up_deep);
			viewHolder.newest.setTextColor(color);
			viewHolder.change_rate.setTextColor(color);
			// Clearing first makes the fade restart from its beginning when a row is rebound
			// before its last run ended.
			viewHolder.shade.clearAnimation();

			viewHolder.shade.setBackgroundColor(context.getResources().getColor(
					R.color.black));
			// Replays the stock_alpha animation over the black shade on every bind, so each
			// refresh flashes every visible row.
			viewHolder.shade.startAnimation(viewHolder.mAnimation);

			viewHolder.change_rate3.setText(info.changeRate3);
			viewHolder.handoff3.setText(info.handoff3);
			viewHolder.ledStock.setText(info.ledStock);
			viewHolder.newest.setText(info.newestValue);
			viewHolder.change_rate.setText(info.changeRate);
			viewHolder.total.setText(info.total);
			viewHolder.amount.setText(info.amount);
			viewHolder.handoff.setText(info.handoff);
			viewHolder.total_value.setText(info.totalValue);
			viewHolder.circulated_stock_value
					.setText(info.circulatedStockValue);
		}
		return convertView;
	}

	/**
	 * Replaces the data without notifying the list; rows pick up the new array the next time they
	 * are bound.
	 */
	public void setInfos(StockBankuaiInfo[] infos) {
		mInfos = infos;
	}

	public final class ViewHolder {
		public TextView name;
		public TextView nameId;
		public TextView change_rate;
		public TextView change_rate3;
		public TextView ledStock;

		public TextView amount;
		public TextView total;
		public TextView newest;
		public TextView handoff;
		public TextView handoff3;
		public TextView total_value;
		public TextView circulated_stock_value;

		public View shade;
		public Animation mAnimation;
	}

	class OnScrollChangedListenerImp implements CHScrollView.OnScrollChangedListener {
		/**
		 * The row's scroll view, kept level with the header.
		 */
		HorizontalScrollView mScrollViewArg;

		public OnScrollChangedListenerImp(
				HorizontalScrollView scrollViewAvg) {
			mScrollViewArg = scrollViewAvg;
		}

		@Override
		public void onScrollChanged(int l, int t, int oldl, int oldt) {
			// Copies the header's new offset to the row; e.g. when the header scrolls to x=120,
			// the row animates to x=120.
			mScrollViewArg.smoothScrollTo(l, t);
		}
	}

	/**
	 * Forwards a row's touch events to the header scroll view and returns false, so the row still
	 * handles the event itself.
	 */
	class ItemViewTouchLinstener implements View.OnTouchListener {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			mHeadScrollView.onTouchEvent(event);
			return false;
		}

	}

	/**
	 * Shows the given view while an animation runs and sets it to GONE, removing it from layout,
	 * when the animation ends.
	 */
	class MyAnimationListener implements Animation.AnimationListener {
		private View mView;

		public MyAnimationListener(View v) {
			mView = v;
		}

		@Override
		public void onAnimationStart(Animation animation) {
			mView.setVisibility(View.VISIBLE);
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			mView.setVisibility(View.GONE);
		}

		@Override
		public void onAnimationRepeat(Animation animation) {

		}

	}

}
