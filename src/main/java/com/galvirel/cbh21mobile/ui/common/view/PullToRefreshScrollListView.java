/*
 * A pull-to-refresh list whose inner view is a ScrollListVew instead of a plain ListView. All pull
 * handling comes from PullToRefreshAdapterViewBase.
 */
package com.galvirel.cbh21mobile.ui.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

import com.galvirel.cbh21mobile.ui.common.pulltorefresh.PullToRefreshAdapterViewBase;

/**
 * 可下拉刷新的行情列表，内部列表是ScrollListVew：横向滑动交给表头的横向滚动视图
 */
public class PullToRefreshScrollListView extends PullToRefreshAdapterViewBase<ListView> {

	public PullToRefreshScrollListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ListView createRefreshableView(Context context, AttributeSet attrs) {
		// The attribute set is not passed on, so layout attributes apply only to the wrapper.
		return new ScrollListVew(context);
	}
}
