/*
 * Pull-to-refresh wrapper around a ListView subclass. Empty views set on the inner list go through
 * the outer setEmptyView, which positions them in the wrapper frame and then calls
 * setEmptyViewInternal to apply the list's own handling.
 */
package com.galvirel.cbh21mobile.ui.common.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

import com.galvirel.cbh21mobile.ui.common.pulltorefresh.internal.EmptyViewMethodAccessor;

/**
 * 可下拉(上拉)刷新的ListView
 */
public class PullToRefreshListView extends PullToRefreshAdapterViewBase<ListView> {

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ListView createRefreshableView(Context context, AttributeSet attrs) {
		// Only the context is used; attrs are not passed to the inner list.
		return new InternalListView(context);
	}

	/**
	 * 直接对内部ListView设置的空视图也交给外层管理
	 */
	class InternalListView extends ListView implements EmptyViewMethodAccessor {

		public InternalListView(Context context) {
			super(context);
		}

		@Override
		public void setEmptyView(View emptyView) {
			// Goes to the outer view, which calls setEmptyViewInternal back, so nothing loops.
			PullToRefreshListView.this.setEmptyView(emptyView);
		}

		@Override
		public void setEmptyViewInternal(View emptyView) {
			super.setEmptyView(emptyView);
		}
	}
}
