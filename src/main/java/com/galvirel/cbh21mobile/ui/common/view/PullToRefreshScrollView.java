/*
 * The pull-to-refresh scroll view with its inner scroller swapped for a CustomScrollView. The
 * inherited start and end readiness checks still apply, because they only use ScrollView methods.
 */
package com.galvirel.cbh21mobile.ui.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

import com.galvirel.cbh21mobile.ui.common.pulltorefresh.PullToRefreshBase;

/**
 * 可下拉刷新的ScrollView，内部用CustomScrollView：只在纵向滑动时拦截，横向滑动留给其中的横向滚动视图(行情表格、图表)
 */
public class PullToRefreshScrollView extends com.galvirel.cbh21mobile.ui.common.pulltorefresh.PullToRefreshScrollView {

	public PullToRefreshScrollView(Context context) {
		super(context);
	}

	public PullToRefreshScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PullToRefreshScrollView(Context context, PullToRefreshBase.Mode mode) {
		super(context, mode);
	}

	public PullToRefreshScrollView(Context context, PullToRefreshBase.Mode mode,
			PullToRefreshBase.AnimationStyle style) {
		super(context, mode, style);
	}

	@Override
	protected ScrollView createRefreshableView(Context context, AttributeSet attrs) {
		// The attributes are not passed on, so the inner scroller starts with default settings.
		return new CustomScrollView(context);
	}
}
