package com.galvirel.cbh21mobile.ui.common.pulltorefresh.internal;

import android.view.View;

/**
 * Allows access to setEmptyView(View) and setEmptyViewInternal(View) methods on AdapterView. These are needed for PullToRefreshListView to allow it to set the
 * empty view correctly depending on AdapterView's state.
 */
public interface EmptyViewMethodAccessor
{
	/**
	 * The empty view passed will have setVisibility(View.GONE) called on it when content is shown, and setVisibility(View.VISIBLE) when content is hidden. Only
	 * the setEmptyView(View) method should call through to this method.
	 */
	public void setEmptyViewInternal(View emptyView);

	/**
	 * Additional Empty View methods which can be called to allow PullToRefreshBase to keep track of the currently set Empty View.
	 * 
	 * @param emptyView
	 *            - Empty View to be shown
	 */
	public void setEmptyView(View emptyView);
}
