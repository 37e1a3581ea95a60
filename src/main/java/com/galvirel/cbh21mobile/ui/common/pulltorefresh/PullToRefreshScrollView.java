/*
 * Gives the pull-to-refresh base a plain ScrollView as its inner view and decides when a pull may
 * begin. A pull from the start is allowed only at scroll offset zero. A pull from the end is
 * allowed only once the bottom of the first child is in view.
 */
package com.galvirel.cbh21mobile.ui.common.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

/**
 * 可下拉(上拉)刷新的ScrollView，布局里写在其中的子视图放进内部的ScrollView
 */
public class PullToRefreshScrollView extends PullToRefreshBase<ScrollView> {

	public PullToRefreshScrollView(Context context) {
		super(context);
	}

	public PullToRefreshScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PullToRefreshScrollView(Context context, Mode mode) {
		super(context, mode);
	}

	public PullToRefreshScrollView(Context context, Mode mode, AnimationStyle style) {
		super(context, mode, style);
	}

	@Override
	protected ScrollView createRefreshableView(Context context, AttributeSet attrs) {
		return new ScrollView(context);
	}

	@Override
	protected boolean isReadyForPullStart() {
		// The start is reached only at offset exactly 0, so a view scrolled even one pixel down
		// does not start a pull.
		return mRefreshableView.getScrollY() == 0;
	}

	@Override
	protected boolean isReadyForPullEnd() {
		View scrollViewChild = mRefreshableView.getChildAt(0);
		if (null != scrollViewChild) {
			// The scroll range is child height minus viewport height. For example, a 1500 px child
			// in an 800 px view gives 700, so an end pull is allowed from scrollY 700. A child
			// shorter than the view gives a negative range, so any offset counts as the end.
			return mRefreshableView.getScrollY() >= (scrollViewChild.getHeight() - mRefreshableView.getHeight());
		}
		// With no child there is nothing to scroll, so an end pull is never allowed.
		return false;
	}
}
