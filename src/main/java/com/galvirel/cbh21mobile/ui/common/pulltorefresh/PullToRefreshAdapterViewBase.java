/*
 * Adapts the pull-to-refresh base to list views. It answers the base's "at the top / at the
 * bottom" questions from the list's first and last visible children, and hands the adapter and
 * item-click listener to the inner list. It also places an empty view and optional arrow
 * indicators in the wrapper frame around the list. Indicators are re-evaluated on every list
 * scroll, through the scroll listener registered here, and on every state change, through the
 * base's onStateChanged hook.
 */
package com.galvirel.cbh21mobile.ui.common.pulltorefresh;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.galvirel.cbh21mobile.ui.common.pulltorefresh.internal.EmptyViewMethodAccessor;

/**
 * 可刷新视图为列表(AbsListView)的下拉刷新：空视图、适配器、条目点击，以及可选的边缘指示箭头。
 */
public abstract class PullToRefreshAdapterViewBase<T extends AbsListView> extends PullToRefreshBase<T> implements
		AbsListView.OnScrollListener {

	private View mEmptyView;

	private boolean mShowIndicator = false;
	private TextView mIndicatorIvTop;
	private TextView mIndicatorIvBottom;

	public PullToRefreshAdapterViewBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		// mRefreshableView already exists here because the base constructor's init creates it.
		// Setting a scroll listener directly on the list replaces this one, and the indicators
		// then stop updating on scroll.
		mRefreshableView.setOnScrollListener(this);
	}

	public void setAdapter(ListAdapter adapter) {
		mRefreshableView.setAdapter(adapter);
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		mRefreshableView.setOnItemClickListener(listener);
	}

	/**
	 * 设置列表为空时显示的视图，它放在列表上层，也可以下拉
	 */
	public final void setEmptyView(View newEmptyView) {
		FrameLayout refreshableViewWrapper = getRefreshableViewWrapper();
		if (null != newEmptyView) {
			// A clickable view consumes the touch events it receives.
			newEmptyView.setClickable(true);
			// A view can have only one parent, so it is detached first; otherwise addView would
			// throw.
			ViewParent newEmptyViewParent = newEmptyView.getParent();
			if (null != newEmptyViewParent && newEmptyViewParent instanceof ViewGroup) {
				((ViewGroup) newEmptyViewParent).removeView(newEmptyView);
			}
			// Index 0 draws it beneath the list in the frame. The list's empty-view handling hides
			// the list while the adapter is empty, which lets this view show.
			refreshableViewWrapper.addView(newEmptyView, 0, new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
		}
		// On the internal lists, setEmptyView routes back to this method, so setEmptyViewInternal
		// is used to reach the list's own empty-view handling without recursing.
		if (mRefreshableView instanceof EmptyViewMethodAccessor) {
			((EmptyViewMethodAccessor) mRefreshableView).setEmptyViewInternal(newEmptyView);
		} else {
			mRefreshableView.setEmptyView(newEmptyView);
		}
		// 旧的空视图在新的加上之后才移走，两者相同时不受影响
		if (null != mEmptyView && mEmptyView != newEmptyView) {
			// Removed only after the new view is in place; passing the same view again keeps it.
			refreshableViewWrapper.removeView(mEmptyView);
		}
		mEmptyView = newEmptyView;
	}

	/**
	 * 是否在列表可拉动的一边显示指示箭头
	 */
	public void setShowIndicator(boolean showIndicator) {
		mShowIndicator = showIndicator;
		updateIndicatorViews();
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Every scroll step re-checks whether each edge is reached.
		updateIndicatorViews();
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	protected void onStateChanged() {
		updateIndicatorViews();
	}

	@Override
	protected boolean isReadyForPullStart() {
		// An empty list counts as being at the top, so it can always be pulled.
		if (mRefreshableView.getCount() == 0) {
			return true;
		}
		if (mRefreshableView.getFirstVisiblePosition() == 0) {
			final View firstVisibleChild = mRefreshableView.getChildAt(0);
			if (firstVisibleChild != null) {
				// Example: with paddingTop 10, a first child whose top is at 10 is fully shown
				// (true); a top at 4 means it is still scrolled partly out (false).
				return firstVisibleChild.getTop() >= mRefreshableView.getPaddingTop();
			}
		}
		return false;
	}

	@Override
	protected boolean isReadyForPullEnd() {
		final int count = mRefreshableView.getCount();
		if (count == 0) {
			return true;
		}
		final int lastVisiblePosition = mRefreshableView.getLastVisiblePosition();
		if (lastVisiblePosition == count - 1) {
			// getChildAt counts only visible children, so the index is the position minus the
			// first visible position; for example, first 20 and last 27 give child 7.
			final View lastVisibleChild = mRefreshableView.getChildAt(lastVisiblePosition
					- mRefreshableView.getFirstVisiblePosition());
			if (lastVisibleChild != null) {
				// The last child's bottom must sit inside the bottom padding.
				return lastVisibleChild.getBottom() <= mRefreshableView.getHeight()
						- mRefreshableView.getPaddingBottom();
			}
		}
		return false;
	}

	/**
	 * 指示箭头：可拉动且已到边缘、不在刷新时显示
	 */
	private void updateIndicatorViews() {
		final Mode mode = getMode();
		// Both arrows are created together on first enabling, so checking only the top one is
		// enough.
		if (mShowIndicator && mIndicatorIvTop == null) {
			mIndicatorIvTop = createIndicator("↓", Gravity.TOP | Gravity.RIGHT);
			mIndicatorIvBottom = createIndicator("↑", Gravity.BOTTOM | Gravity.RIGHT);
		}
		if (mIndicatorIvTop != null) {
			// Hidden while refreshing. Each arrow shows only when the mode allows that side and
			// the list is at that edge. Turning the indicator off hides the arrows but keeps them.
			boolean show = mShowIndicator && !isRefreshing();
			mIndicatorIvTop.setVisibility(show && mode.showHeaderLoadingLayout() && isReadyForPullStart()
					? View.VISIBLE : View.GONE);
			mIndicatorIvBottom.setVisibility(show && mode.showFooterLoadingLayout() && isReadyForPullEnd()
					? View.VISIBLE : View.GONE);
		}
	}

	private TextView createIndicator(String arrow, int gravity) {
		final float density = getResources().getDisplayMetrics().density;
		TextView indicator = new TextView(getContext());
		indicator.setText(arrow);
		indicator.setTextColor(0xFFFFFFFF);
		indicator.setGravity(Gravity.CENTER);
		GradientDrawable background = new GradientDrawable();
		background.setColor(0x88000000);
		background.setCornerRadius(4 * density);
		indicator.setBackgroundDrawable(background);
		int padding = Math.round(6 * density);
		indicator.setPadding(padding, padding / 2, padding, padding / 2);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, gravity);
		// The top and bottom margins both equal the side padding; with these gravities only the
		// one on the arrow's own edge has an effect.
		lp.rightMargin = lp.topMargin = lp.bottomMargin = padding;
		// Added after the list, so the arrow is drawn above it.
		getRefreshableViewWrapper().addView(indicator, lp);
		return indicator;
	}
}
