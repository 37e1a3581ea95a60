/*
 * Pull-to-refresh wrapper whose refreshable view is an ExpandableListView subclass. That inner
 * list sends setEmptyView to the outer view, so the empty view is always placed in the wrapper
 * frame. setEmptyViewInternal gives the outer view a path to the list's own empty-view handling
 * without looping back.
 */
package com.galvirel.cbh21mobile.ui.common.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ExpandableListView;

import com.galvirel.cbh21mobile.ui.common.pulltorefresh.internal.EmptyViewMethodAccessor;

/**
 * 可下拉(上拉)刷新的ExpandableListView
 */
public class PullToRefreshExpandableListView extends PullToRefreshAdapterViewBase<ExpandableListView> {

	public PullToRefreshExpandableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ExpandableListView createRefreshableView(Context context, AttributeSet attrs) {
		// The inner list is built from the context alone; attrs are not applied to it.
		return new InternalExpandableListView(context);
	}

	/**
	 * 直接对内部列表设置的空视图也交给外层管理
	 */
	class InternalExpandableListView extends ExpandableListView implements EmptyViewMethodAccessor {

		public InternalExpandableListView(Context context) {
			super(context);
		}

		@Override
		public void setEmptyView(View emptyView) {
			// Goes to the outer view, which in turn calls setEmptyViewInternal.
			PullToRefreshExpandableListView.this.setEmptyView(emptyView);
		}

		@Override
		public void setEmptyViewInternal(View emptyView) {
			// Reaches ExpandableListView's own handling, which shows or hides the list when the
			// adapter is empty.
			super.setEmptyView(emptyView);
		}
	}
}
