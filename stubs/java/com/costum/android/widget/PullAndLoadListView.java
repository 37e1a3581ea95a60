// Stand-in for the com.costum.android.widget pull-and-load list (not served by any registry): the
// pull-to-refresh list plus "load more": when a scroll brings the last row into view it shows a
// footer ("正在加载...", built in code) and fires OnLoadMoreListener until onLoadMoreComplete().
package com.costum.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class PullAndLoadListView extends PullToRefreshListView implements AbsListView.OnScrollListener {

	private OnLoadMoreListener mOnLoadMoreListener;
	private boolean mIsLoadingMore = false;
	private int mCurrentScrollState = SCROLL_STATE_IDLE;
	private final ProgressBar mProgressBarLoadMore;
	private final TextView mLabLoadMore;

	public PullAndLoadListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
				context.getResources().getDisplayMetrics());
		// The footer has no padding of its own, so with both children gone it takes no height.
		LinearLayout footer = new LinearLayout(context);
		footer.setGravity(Gravity.CENTER);
		mProgressBarLoadMore = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
		mProgressBarLoadMore.setVisibility(View.GONE);
		footer.addView(mProgressBarLoadMore);
		mLabLoadMore = new TextView(context);
		mLabLoadMore.setText("正在加载...");
		mLabLoadMore.setPadding(padding, padding, padding, padding);
		mLabLoadMore.setVisibility(View.GONE);
		footer.addView(mLabLoadMore);
		addFooterView(footer, null, false);
		setOnScrollListener(this);
	}

	public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
		mOnLoadMoreListener = onLoadMoreListener;
	}

	/**
	 * 显示底部的“正在加载...”并通知监听器；滚动到最后一行时调用。
	 */
	public void onLoadMore() {
		mIsLoadingMore = true;
		mProgressBarLoadMore.setVisibility(View.VISIBLE);
		mLabLoadMore.setVisibility(View.VISIBLE);
		if (mOnLoadMoreListener != null) {
			mOnLoadMoreListener.onLoadMore();
		}
	}

	/**
	 * 加载更多结束，收起底部提示。
	 */
	public void onLoadMoreComplete() {
		mIsLoadingMore = false;
		mProgressBarLoadMore.setVisibility(View.GONE);
		mLabLoadMore.setVisibility(View.GONE);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Only a scroll by the user loads more; a short list that shows its last row at layout does not.
		if (mOnLoadMoreListener != null && !mIsLoadingMore && mCurrentScrollState != SCROLL_STATE_IDLE
				&& visibleItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount) {
			onLoadMore();
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		mCurrentScrollState = scrollState;
	}

	public interface OnLoadMoreListener {
		/** 滚动到底部时调用 */
		public void onLoadMore();
	}
}
