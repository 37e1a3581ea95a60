/*
 * Pull-to-refresh scroll view that can be locked in place: while isCanScroll is false, scrollTo
 * calls are ignored. FiveDayChartView locks it while a finger is on the chart and unlocks it after
 * release, so dragging the crosshair does not move the page.
 */
package com.galvirel.cbh21mobile.ui.zixuan.view;

import android.content.Context;
import android.util.AttributeSet;

import com.galvirel.cbh21mobile.ui.common.pulltorefresh.PullToRefreshBase;
import com.galvirel.cbh21mobile.ui.common.view.PullToRefreshScrollView;

public class CustomPullToRefreshScrollView extends PullToRefreshScrollView {

	/**
	 * Starts true, so the view scrolls normally until a chart locks it.
	 */
	private boolean isCanScroll = true;

	public CustomPullToRefreshScrollView(Context context) {
		super(context);
	}

	public CustomPullToRefreshScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomPullToRefreshScrollView(Context context, PullToRefreshBase.Mode mode) {
		super(context, mode);
	}

	public CustomPullToRefreshScrollView(Context context, PullToRefreshBase.Mode mode,
			PullToRefreshBase.AnimationStyle style) {
		super(context, mode, style);
	}

	public void setCanScroll(boolean isCanScroll) {
		this.isCanScroll = isCanScroll;
	}

	@Override
	public void scrollTo(int x, int y) {
		if (isCanScroll) {
			super.scrollTo(x, y);
		}
	}

}
