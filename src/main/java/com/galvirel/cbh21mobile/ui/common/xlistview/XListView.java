/*
 * A ListView with a stretchable header and footer, driven by its own touch handling. Finger moves
 * at the top change the header's visible height, and moves at the bottom change the footer's
 * bottom margin, both damped by OFFSET_RADIO. On release, a refresh or load-more starts if the
 * pulled size passes its threshold, then the header or footer animates back. mPullRefreshing and
 * mPullLoading keep each action from starting twice until stopRefresh or stopLoadMore clears them.
 * Results reach the caller only through IXListViewListener.
 */
package com.galvirel.cbh21mobile.ui.common.xlistview;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galvirel.cbh21mobile.R;

/**
 * 可下拉刷新、上拉(或点击底部)加载更多的ListView。
 * 头部的可见高度随下拉变化，拉过头部内容的高度松手即刷新；到底后上拉超过PULL_LOAD_MORE_DELTA松手即加载更多。
 * 刷新、加载结束后调用stopRefresh、stopLoadMore。
 */
public class XListView extends ListView {

	/** 阻尼：手指移动距离与拉动距离之比 */
	private final static float OFFSET_RADIO = 1.8f;
	/** 上拉超过这个距离(dp)松手即加载更多 */
	private final static int PULL_LOAD_MORE_DELTA = 50;
	/**
	 * Duration in milliseconds of the header and footer snap-back animations.
	 */
	private final static int SCROLL_DURATION = 400;

	/**
	 * -1 means no gesture is being tracked; every event other than DOWN and MOVE resets it.
	 */
	private float mLastY = -1;

	private IXListViewListener mListViewListener;

	private XListViewHeader mHeaderView;
	/** 头部内容的高度，拉过它松手即刷新 */
	private int mHeaderViewHeight;
	private boolean mEnablePullRefresh = true;
	private boolean mPullRefreshing = false;

	private XListViewFooter mFooterView;
	private boolean mEnablePullLoad;
	private boolean mPullLoading;
	/**
	 * The footer is added lazily by the first setAdapter call.
	 */
	private boolean mIsFooterReady = false;

	private ValueAnimator mHeaderAnimator;
	private ValueAnimator mFooterAnimator;

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initWithContext(context);
	}

	private void initWithContext(Context context) {
		// 60 dp is both the refresh threshold and the height of the header's content row, so
		// crossing it means the content is fully shown.
		mHeaderViewHeight = dp(60);
		mHeaderView = new XListViewHeader(context);
		// The header is added as a non-selectable row, so it never takes list clicks.
		addHeaderView(mHeaderView, null, false);
		mFooterView = new XListViewFooter(context);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// 尾部在设置适配器前加一次，保证它在最后
		if (!mIsFooterReady) {
			mIsFooterReady = true;
			// The flag makes any later setAdapter call skip adding the footer again.
			addFooterView(mFooterView, null, false);
		}
		super.setAdapter(adapter);
	}

	/**
	 * 是否可以下拉刷新
	 */
	public void setPullRefreshEnable(boolean enable) {
		mEnablePullRefresh = enable;
		// Hides only the content; the header can still stretch when pulled, but it never enters
		// the ready state or refreshes.
		mHeaderView.mContent.setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
	}

	/**
	 * 是否可以上拉加载更多
	 */
	public void setPullLoadEnable(boolean enable) {
		mEnablePullLoad = enable;
		if (!mEnablePullLoad) {
			mFooterView.hide();
			mFooterView.setOnClickListener(null);
		} else {
			// Enabling clears any pending loading flag so a new load can start.
			mPullLoading = false;
			mFooterView.show();
			mFooterView.setState(XListViewFooter.STATE_NORMAL);
			// 点击底部也加载更多
			mFooterView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					startLoadMore();
				}
			});
		}
	}

	/**
	 * 刷新结束，收起头部
	 */
	public void stopRefresh() {
		if (mPullRefreshing) {
			mPullRefreshing = false;
			// With the flag cleared, resetHeaderHeight animates the header all the way to 0.
			resetHeaderHeight();
		}
	}

	/**
	 * 加载更多结束
	 */
	public void stopLoadMore() {
		// Does nothing unless a load is in progress.
		if (mPullLoading) {
			mPullLoading = false;
			mFooterView.setState(XListViewFooter.STATE_NORMAL);
		}
	}

	/**
	 * 设置头部显示的上次刷新时间
	 */
	public void setRefreshTime(String time) {
		mHeaderView.mTimeTextView.setText(time);
	}

	public void setXListViewListener(IXListViewListener l) {
		mListViewListener = l;
	}

	private void updateHeaderHeight(float delta) {
		// The delta is already damped. setVisiableHeight clamps the sum at 0, so pushing up past
		// closed leaves the header at 0.
		mHeaderView.setVisiableHeight((int) delta + mHeaderView.getVisiableHeight());
		if (mEnablePullRefresh && !mPullRefreshing) {
			// For example, at density 2 the threshold is 120 px, so a visible height of 130 shows
			// the ready state and 120 does not. The state is left alone while refreshing or when
			// refresh is disabled.
			if (mHeaderView.getVisiableHeight() > mHeaderViewHeight) {
				mHeaderView.setState(XListViewHeader.STATE_READY);
			} else {
				mHeaderView.setState(XListViewHeader.STATE_NORMAL);
			}
		}
		// 拉动时列表停在顶部
		setSelection(0);
	}

	/**
	 * 头部弹回：刷新中停在头部内容的高度，否则收起
	 */
	private void resetHeaderHeight() {
		int height = mHeaderView.getVisiableHeight();
		// Nothing is shown, so there is nothing to animate.
		if (height == 0) {
			return;
		}
		// 刷新中且头部没有全露出时不动
		if (mPullRefreshing && height <= mHeaderViewHeight) {
			return;
		}
		int finalHeight = 0;
		// For example, while refreshing with 200 px visible and a 120 px threshold, the header
		// animates 200 → 120. When not refreshing it animates to 0.
		if (mPullRefreshing && height > mHeaderViewHeight) {
			finalHeight = mHeaderViewHeight;
		}
		if (mHeaderAnimator != null) {
			// A running animation is cancelled so two animators never fight over the height.
			mHeaderAnimator.cancel();
		}
		mHeaderAnimator = ValueAnimator.ofInt(height, finalHeight);
		mHeaderAnimator.setDuration(SCROLL_DURATION);
		mHeaderAnimator.setInterpolator(new DecelerateInterpolator());
		mHeaderAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				mHeaderView.setVisiableHeight((Integer) animation.getAnimatedValue());
			}
		});
		mHeaderAnimator.start();
	}

	private void updateFooterHeight(float delta) {
		// For example, a current margin of 40 plus a delta of 20 gives 60.
		int height = mFooterView.getBottomMargin() + (int) delta;
		if (mEnablePullLoad && !mPullLoading) {
			// The threshold is in dp: 50 dp is 100 px at density 2.
			if (height > dp(PULL_LOAD_MORE_DELTA)) {
				mFooterView.setState(XListViewFooter.STATE_READY);
			} else {
				mFooterView.setState(XListViewFooter.STATE_NORMAL);
			}
		}
		// A negative sum is ignored by setBottomMargin, which leaves the previous margin in place.
		mFooterView.setBottomMargin(height);
	}

	private void resetFooterHeight() {
		int bottomMargin = mFooterView.getBottomMargin();
		if (bottomMargin > 0) {
			if (mFooterAnimator != null) {
				mFooterAnimator.cancel();
			}
			mFooterAnimator = ValueAnimator.ofInt(bottomMargin, 0);
			mFooterAnimator.setDuration(SCROLL_DURATION);
			mFooterAnimator.setInterpolator(new DecelerateInterpolator());
			mFooterAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					mFooterView.setBottomMargin((Integer) animation.getAnimatedValue());
				}
			});
			mFooterAnimator.start();
		}
	}

	private void startLoadMore() {
		// Guards against a second load from a click and a pull, or from repeated clicks.
		if (mPullLoading) {
			return;
		}
		mPullLoading = true;
		mFooterView.setState(XListViewFooter.STATE_LOADING);
		if (mListViewListener != null) {
			mListViewListener.onLoadMore();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// If no DOWN was seen, the first event seeds the position, so its delta is 0.
		if (mLastY == -1) {
			mLastY = ev.getRawY();
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			// A positive deltaY means the finger moved down. It is measured in raw screen
			// coordinates, so it does not jump when the list scrolls under the finger.
			final float deltaY = ev.getRawY() - mLastY;
			mLastY = ev.getRawY();
			// The header branch takes the move when the first row is visible and the header is
			// already open or the finger moves down, so moving up closes an open header before the
			// list scrolls. The footer is considered only when the header branch is not taken.
			if (getFirstVisiblePosition() == 0 && (mHeaderView.getVisiableHeight() > 0 || deltaY > 0)) {
				// 在顶部，下拉露出头部
				updateHeaderHeight(deltaY / OFFSET_RADIO);
			} else if (getLastVisiblePosition() == getCount() - 1
					&& (mFooterView.getBottomMargin() > 0 || deltaY < 0)) {
				// 在底部，上拉
				updateFooterHeight(-deltaY / OFFSET_RADIO);
			}
			break;
		default:
			// Every other action, including CANCEL, ends the gesture here.
			mLastY = -1;
			if (getFirstVisiblePosition() == 0) {
				// 拉过头部内容的高度松手即刷新
				if (mEnablePullRefresh && !mPullRefreshing && mHeaderView.getVisiableHeight() > mHeaderViewHeight) {
					// The flag is set before onRefresh, so a listener that calls stopRefresh
					// inside the callback is honoured.
					mPullRefreshing = true;
					mHeaderView.setState(XListViewHeader.STATE_REFRESHING);
					if (mListViewListener != null) {
						mListViewListener.onRefresh();
					}
				}
				// Runs whether or not a refresh started: it settles the header at the threshold
				// while refreshing, or collapses it otherwise.
				resetHeaderHeight();
			}
			if (getLastVisiblePosition() == getCount() - 1) {
				// There is no loading check here because startLoadMore does it.
				if (mEnablePullLoad && mFooterView.getBottomMargin() > dp(PULL_LOAD_MORE_DELTA)) {
					startLoadMore();
				}
				resetFooterHeight();
			}
			break;
		}
		// The list still handles every event, so normal scrolling and row clicks keep working.
		return super.onTouchEvent(ev);
	}

	private int dp(int value) {
		// Rounds dp to pixels; for example, 60 at density 1.5 gives 90.
		return Math.round(value * getResources().getDisplayMetrics().density);
	}

	/**
	 * 下拉刷新和加载更多的回调
	 */
	public interface IXListViewListener {
		public void onRefresh();

		public void onLoadMore();
	}

	/**
	 * 头部：可见高度可变的容器，内容(箭头、进度圈、提示、上次更新时间)贴在底部
	 */
	private class XListViewHeader extends LinearLayout {
		final static int STATE_NORMAL = 0;
		final static int STATE_READY = 1;
		final static int STATE_REFRESHING = 2;

		private final LinearLayout mContainer;
		final LinearLayout mContent;
		private final TextView mArrowView;
		private final ProgressBar mProgressBar;
		private final TextView mHintTextView;
		final TextView mTimeTextView;
		private int mState = STATE_NORMAL;

		XListViewHeader(Context context) {
			super(context);
			setOrientation(VERTICAL);
			mContainer = new LinearLayout(context);
			mContainer.setGravity(Gravity.BOTTOM);
			// 初始时不可见(高度为0)
			addView(mContainer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));

			mContent = new LinearLayout(context);
			mContent.setOrientation(HORIZONTAL);
			mContent.setGravity(Gravity.CENTER);
			// The content row has a fixed threshold height, and the container's bottom gravity
			// makes it rise into view from the bottom as the container grows.
			mContainer.addView(mContent, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					mHeaderViewHeight));

			mArrowView = new TextView(context);
			mArrowView.setText("↓");
			mArrowView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
			mArrowView.setTextColor(0xFF888888);
			mContent.addView(mArrowView);
			mProgressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
			mProgressBar.setVisibility(View.GONE);
			mContent.addView(mProgressBar);

			LinearLayout texts = new LinearLayout(context);
			texts.setOrientation(VERTICAL);
			texts.setGravity(Gravity.CENTER_HORIZONTAL);
			mHintTextView = new TextView(context);
			mHintTextView.setText(R.string.xlistview_header_hint_normal);
			mHintTextView.setTextColor(0xFF666666);
			texts.addView(mHintTextView);
			LinearLayout timeLine = new LinearLayout(context);
			TextView timeLabel = new TextView(context);
			timeLabel.setText(R.string.xlistview_header_last_time);
			timeLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			timeLabel.setTextColor(0xFF999999);
			timeLine.addView(timeLabel);
			mTimeTextView = new TextView(context);
			mTimeTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			mTimeTextView.setTextColor(0xFF999999);
			timeLine.addView(mTimeTextView);
			texts.addView(timeLine);
			LinearLayout.LayoutParams textsParams = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			textsParams.leftMargin = dp(10);
			mContent.addView(texts, textsParams);
		}

		void setState(int state) {
			// A repeated state is ignored, so the arrow animation is not restarted on every move.
			if (state == mState) {
				return;
			}
			if (state == STATE_REFRESHING) {
				// The arrow keeps its rotation while hidden; the next READY or NORMAL state
				// animates it back.
				mArrowView.setVisibility(View.INVISIBLE);
				mProgressBar.setVisibility(View.VISIBLE);
				mHintTextView.setText(R.string.xlistview_header_hint_loading);
			} else {
				mArrowView.setVisibility(View.VISIBLE);
				mProgressBar.setVisibility(View.GONE);
				if (state == STATE_READY) {
					// 箭头转向上：松开刷新
					mArrowView.animate().rotation(180f).setDuration(180);
					mHintTextView.setText(R.string.xlistview_header_hint_ready);
				} else {
					mArrowView.animate().rotation(0f).setDuration(180);
					mHintTextView.setText(R.string.xlistview_header_hint_normal);
				}
			}
			mState = state;
		}

		void setVisiableHeight(int height) {
			if (height < 0) {
				height = 0;
			}
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mContainer.getLayoutParams();
			// The container's height is the visible height; negative values become 0.
			lp.height = height;
			mContainer.setLayoutParams(lp);
		}

		int getVisiableHeight() {
			// Reads the layout param rather than the measured height, so the value is current as
			// soon as it is set.
			return mContainer.getLayoutParams().height;
		}
	}

	/**
	 * 尾部：提示文字和进度圈，上拉时增大下边距
	 */
	private class XListViewFooter extends LinearLayout {
		final static int STATE_NORMAL = 0;
		final static int STATE_READY = 1;
		final static int STATE_LOADING = 2;

		private final LinearLayout mContentView;
		private final ProgressBar mProgressBar;
		private final TextView mHintView;

		XListViewFooter(Context context) {
			super(context);
			setOrientation(VERTICAL);
			mContentView = new LinearLayout(context);
			mContentView.setGravity(Gravity.CENTER);
			mContentView.setPadding(dp(10), dp(10), dp(10), dp(10));
			addView(mContentView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			mProgressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
			mProgressBar.setVisibility(View.GONE);
			mContentView.addView(mProgressBar);
			mHintView = new TextView(context);
			mHintView.setText(R.string.xlistview_footer_hint_normal);
			mHintView.setTextColor(0xFF666666);
			mContentView.addView(mHintView);
		}

		void setState(int state) {
			// Unlike the header, there is no repeat check; each call resets the hint text and
			// visibility.
			if (state == STATE_LOADING) {
				mHintView.setVisibility(View.INVISIBLE);
				mProgressBar.setVisibility(View.VISIBLE);
			} else {
				mHintView.setVisibility(View.VISIBLE);
				mProgressBar.setVisibility(View.GONE);
				mHintView.setText(state == STATE_READY ? R.string.xlistview_footer_hint_ready
						: R.string.xlistview_footer_hint_normal);
			}
		}

		void setBottomMargin(int height) {
			if (height < 0) {
				// Negative margins are dropped, leaving the previous value.
				return;
			}
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mContentView.getLayoutParams();
			lp.bottomMargin = height;
			mContentView.setLayoutParams(lp);
		}

		int getBottomMargin() {
			return ((LinearLayout.LayoutParams) mContentView.getLayoutParams()).bottomMargin;
		}

		/**
		 * 收起尾部(高度为0)
		 */
		void hide() {
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mContentView.getLayoutParams();
			// Collapses the content to zero height, but the footer stays in the list as an empty
			// row.
			lp.height = 0;
			mContentView.setLayoutParams(lp);
		}

		void show() {
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mContentView.getLayoutParams();
			// Restores the wrap-content height, undoing hide().
			lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			mContentView.setLayoutParams(lp);
		}
	}
}
