/*
 * Implements the pull gesture and the refresh state machine that the concrete views share.
 * onInterceptTouchEvent takes the gesture once the subclass reports an edge and vertical motion
 * passes the touch slop in an allowed direction. onTouchEvent then feeds each move to pullEvent,
 * which scrolls this layout by half the finger travel and switches between PULL_TO_REFRESH and
 * RELEASE_TO_REFRESH around the loading view's content size. On release, setState either starts a
 * refresh, holding the loading view open and calling the listener, or resets and animates back to
 * 0. The client must call onRefreshComplete to leave REFRESHING.
 */
package com.galvirel.cbh21mobile.ui.common.pulltorefresh;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.galvirel.cbh21mobile.ui.common.pulltorefresh.internal.LoadingLayout;

/**
 * 下拉刷新控件的基类：纵向的LinearLayout，依次放头部加载视图、可刷新的视图(getRefreshableView)和尾部加载视图。
 * 头部和尾部靠负的padding藏在控件外面，拉动时整个控件scrollTo露出它们，拉过头部(尾部)内容的高度后松手即刷新。
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	/** 拉动距离与手指移动距离之比的倒数 */
	static final float FRICTION = 2.0f;

	/**
	 * Length of every animated scroll made by smoothScrollTo.
	 */
	static final int SMOOTH_SCROLL_DURATION_MS = 200;

	private int mTouchSlop;
	private float mLastMotionX, mLastMotionY;
	/**
	 * Y at touch-down; pullEvent measures the pull from here, while mLastMotionY follows each
	 * move.
	 */
	private float mInitialMotionY;

	/**
	 * Set once the intercept claims the gesture; while it is true, later events stay with this
	 * view.
	 */
	private boolean mIsBeingDragged = false;
	private State mState = State.RESET;
	private Mode mMode = Mode.getDefault();

	/** 当前正在拉的方向，mMode为BOTH时是PULL_FROM_START或PULL_FROM_END */
	private Mode mCurrentMode;
	/**
	 * Package-private and read directly by the subclasses in this package; created in init.
	 */
	T mRefreshableView;
	/**
	 * Middle child of this layout; holds the refreshable view plus any empty view and arrows the
	 * subclasses add.
	 */
	private FrameLayout mRefreshableViewWrapper;

	private AnimationStyle mLoadingAnimationStyle = AnimationStyle.getDefault();

	private LoadingLayout mHeaderLayout;
	private LoadingLayout mFooterLayout;

	private OnRefreshListener<T> mOnRefreshListener;
	private OnRefreshListener2<T> mOnRefreshListener2;

	private SmoothScrollRunnable mCurrentSmoothScrollRunnable;

	public PullToRefreshBase(Context context) {
		super(context);
		init(context, null);
	}

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public PullToRefreshBase(Context context, Mode mode) {
		super(context);
		// Set before init, so the first layout already uses this mode.
		mMode = mode;
		init(context, null);
	}

	public PullToRefreshBase(Context context, Mode mode, AnimationStyle animStyle) {
		super(context);
		mMode = mode;
		mLoadingAnimationStyle = animStyle;
		init(context, null);
	}

	/**
	 * 布局文件里写在本控件内的子视图都交给可刷新的视图
	 */
	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) {
		// Inflation adds declared children through this method, so they land in the refreshable
		// view. This class adds its own children with super.addView to bypass it.
		final T refreshableView = getRefreshableView();
		if (refreshableView instanceof ViewGroup) {
			((ViewGroup) refreshableView).addView(child, index, params);
		} else {
			throw new UnsupportedOperationException("Refreshable View is not a ViewGroup so can't addView");
		}
	}

	/**
	 * 获取可刷新的视图(ListView、ScrollView等)
	 */
	public final T getRefreshableView() {
		return mRefreshableView;
	}

	public final Mode getMode() {
		return mMode;
	}

	/**
	 * 设置可拉动的方向
	 */
	public final void setMode(Mode mode) {
		// The same mode does not rebuild the header and footer.
		if (mode != mMode) {
			mMode = mode;
			updateUIForMode();
		}
	}

	public final boolean isRefreshing() {
		return mState == State.REFRESHING || mState == State.MANUAL_REFRESHING;
	}

	/**
	 * 刷新完成，收起头部(尾部)
	 */
	public final void onRefreshComplete() {
		// Has no effect unless a refresh is running.
		if (isRefreshing()) {
			setState(State.RESET);
		}
	}

	/**
	 * 代码触发刷新：露出加载视图并回调监听
	 */
	public final void setRefreshing() {
		if (!isRefreshing()) {
			// Uses mCurrentMode for the direction. For BOTH, that is PULL_FROM_START after
			// updateUIForMode, or else the last pulled side.
			setState(State.MANUAL_REFRESHING);
		}
	}

	public final void setOnRefreshListener(OnRefreshListener<T> listener) {
		mOnRefreshListener = listener;
		// Only one listener kind is kept; setting one clears the other.
		mOnRefreshListener2 = null;
	}

	public final void setOnRefreshListener(OnRefreshListener2<T> listener) {
		mOnRefreshListener2 = listener;
		mOnRefreshListener = null;
	}

	/**
	 * 创建可刷新的视图
	 */
	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	/**
	 * 可刷新的视图是否已滚到顶，可以下拉
	 */
	protected abstract boolean isReadyForPullStart();

	/**
	 * 可刷新的视图是否已滚到底，可以上拉
	 */
	protected abstract boolean isReadyForPullEnd();

	protected FrameLayout getRefreshableViewWrapper() {
		return mRefreshableViewWrapper;
	}

	/**
	 * 状态变化后子类可更新自己的界面(如指示箭头)
	 */
	protected void onStateChanged() {
	}

	@Override
	public final boolean onInterceptTouchEvent(MotionEvent event) {
		if (!mMode.permitsPullToRefresh()) {
			return false;
		}
		final int action = event.getAction();
		// The gesture has ended, so the drag flag is cleared and nothing is intercepted.
		if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
			mIsBeingDragged = false;
			return false;
		}
		// Once dragging, every further event is taken.
		if (action != MotionEvent.ACTION_DOWN && mIsBeingDragged) {
			return true;
		}
		switch (action) {
		case MotionEvent.ACTION_MOVE: {
			// 刷新中不让列表滚动
			if (isRefreshing()) {
				return true;
			}
			if (isReadyForPull()) {
				final float y = event.getY(), x = event.getX();
				final float diff = y - mLastMotionY;
				final float oppositeDiff = x - mLastMotionX;
				final float absDiff = Math.abs(diff);
				// 只处理纵向为主的滑动，横向的留给子视图
				if (absDiff > mTouchSlop && absDiff > Math.abs(oppositeDiff)) {
					// Example: touch slop 8, finger down 12 and sideways 3 at the top pulls from
					// the start. The last position is reset here, but mInitialMotionY stays at
					// touch-down, so the pull distance includes the slop.
					if (mMode.showHeaderLoadingLayout() && diff >= 1f && isReadyForPullStart()) {
						mLastMotionY = y;
						mLastMotionX = x;
						mIsBeingDragged = true;
						// For single-direction modes, updateUIForMode already set mCurrentMode to
						// mMode.
						if (mMode == Mode.BOTH) {
							mCurrentMode = Mode.PULL_FROM_START;
						}
					} else if (mMode.showFooterLoadingLayout() && diff <= -1f && isReadyForPullEnd()) {
						mLastMotionY = y;
						mLastMotionX = x;
						mIsBeingDragged = true;
						if (mMode == Mode.BOTH) {
							mCurrentMode = Mode.PULL_FROM_END;
						}
					}
				}
			}
			break;
		}
		case MotionEvent.ACTION_DOWN: {
			if (isReadyForPull()) {
				// The start is recorded only when an edge is reached.
				mLastMotionY = mInitialMotionY = event.getY();
				mLastMotionX = event.getX();
				mIsBeingDragged = false;
			}
			break;
		}
		}
		// Returning true takes the gesture away from the child, which then gets ACTION_CANCEL.
		return mIsBeingDragged;
	}

	@Override
	public final boolean onTouchEvent(MotionEvent event) {
		if (!mMode.permitsPullToRefresh()) {
			return false;
		}
		// While refreshing, every touch that reaches this view is consumed.
		if (isRefreshing()) {
			return true;
		}
		if (event.getAction() == MotionEvent.ACTION_DOWN && event.getEdgeFlags() != 0) {
			return false;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_MOVE: {
			if (mIsBeingDragged) {
				mLastMotionY = event.getY();
				mLastMotionX = event.getX();
				pullEvent();
				return true;
			}
			break;
		}
		case MotionEvent.ACTION_DOWN: {
			// A down that no child took, at an edge: the start is recorded, and returning true
			// brings the following moves here.
			if (isReadyForPull()) {
				mLastMotionY = mInitialMotionY = event.getY();
				mLastMotionX = event.getX();
				return true;
			}
			break;
		}
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP: {
			if (mIsBeingDragged) {
				mIsBeingDragged = false;
				// 拉过了加载视图的高度且有监听时松手即刷新，否则弹回
				if (mState == State.RELEASE_TO_REFRESH
						&& (null != mOnRefreshListener || null != mOnRefreshListener2)) {
					setState(State.REFRESHING);
					return true;
				}
				// Released before reaching RELEASE_TO_REFRESH, or with no listener set, so it
				// springs back.
				setState(State.RESET);
				return true;
			}
			break;
		}
		}
		return false;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The loading view sizes depend on the height, so they are recomputed on every resize.
		refreshLoadingViewsSize();
		// 可刷新的视图占满整个控件的高度，头部和尾部在它上下
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mRefreshableViewWrapper.getLayoutParams();
		if (lp.height != h) {
			// Example: height 1000 gives the wrapper 1000, and the header and footer each 500
			// beyond it, hidden by the negative padding.
			lp.height = h;
			mRefreshableViewWrapper.requestLayout();
		}
		// 在本次布局之后再重新布局一次
		post(new Runnable() {
			@Override
			public void run() {
				requestLayout();
			}
		});
	}

	private void init(Context context, AttributeSet attrs) {
		setOrientation(LinearLayout.VERTICAL);
		// Touch slop already scaled for the screen density.
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

		mRefreshableView = createRefreshableView(context, attrs);
		mRefreshableViewWrapper = new FrameLayout(context);
		mRefreshableViewWrapper.addView(mRefreshableView, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		// super.addView bypasses the overridden addView; index -1 appends.
		super.addView(mRefreshableViewWrapper, -1, new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		// Both are always created; updateUIForMode decides which ones are attached.
		mHeaderLayout = new LoadingLayout(context, Mode.PULL_FROM_START, mLoadingAnimationStyle);
		mFooterLayout = new LoadingLayout(context, Mode.PULL_FROM_END, mLoadingAnimationStyle);
		updateUIForMode();
	}

	/**
	 * 按mode加上或去掉头部和尾部
	 */
	private void updateUIForMode() {
		// Removed and re-added so that the header is always child 0 and the footer is always last.
		if (this == mHeaderLayout.getParent()) {
			removeView(mHeaderLayout);
		}
		if (mMode.showHeaderLoadingLayout()) {
			super.addView(mHeaderLayout, 0, new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		}
		if (this == mFooterLayout.getParent()) {
			removeView(mFooterLayout);
		}
		if (mMode.showFooterLoadingLayout()) {
			super.addView(mFooterLayout, -1, new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		}
		refreshLoadingViewsSize();
		// For BOTH, the start direction is the default until a pull picks a side.
		mCurrentMode = (mMode != Mode.BOTH) ? mMode : Mode.PULL_FROM_START;
		onStateChanged();
	}

	/**
	 * 头部和尾部高度设为最大拉动距离，再用负的padding把它们藏起来
	 */
	private void refreshLoadingViewsSize() {
		// Example: height 1000 gives max 500. The header becomes 500 tall, top padding -500 puts
		// it just above the visible area, and scrollTo(0, -500) reveals all of it. A hidden side
		// forces its padding to 0, replacing any padding set earlier.
		final int maximumPullScroll = getMaximumPullScroll();
		int pTop = getPaddingTop(), pBottom = getPaddingBottom();
		if (mMode.showHeaderLoadingLayout()) {
			mHeaderLayout.setHeight(maximumPullScroll);
			pTop = -maximumPullScroll;
		} else {
			pTop = 0;
		}
		if (mMode.showFooterLoadingLayout()) {
			mFooterLayout.setHeight(maximumPullScroll);
			pBottom = -maximumPullScroll;
		} else {
			pBottom = 0;
		}
		setPadding(getPaddingLeft(), pTop, getPaddingRight(), pBottom);
	}

	private int getMaximumPullScroll() {
		// Half the height, rounded; 0 before the first layout, so sizes stay 0 until
		// onSizeChanged.
		return Math.round(getHeight() / FRICTION);
	}

	private boolean isReadyForPull() {
		switch (mMode) {
		case PULL_FROM_START:
			return isReadyForPullStart();
		case PULL_FROM_END:
			return isReadyForPullEnd();
		case BOTH:
			// For BOTH, either edge is enough.
			return isReadyForPullEnd() || isReadyForPullStart();
		default:
			return false;
		}
	}

	/**
	 * 按手指移动的距离拉出头部(尾部)，并在拉过其高度时切换到“松开刷新”
	 */
	private void pullEvent() {
		final int newScrollValue;
		final int itemDimension;
		if (mCurrentMode == Mode.PULL_FROM_END) {
			// Finger moving up gives a positive value; max with 0 keeps the scroll non-negative.
			// Example: initial 800, last 600 gives 200 / 2 = 100, revealing 100 px of footer. The
			// start branch mirrors this: initial 300, last 500 gives -100.
			newScrollValue = Math.round(Math.max(mInitialMotionY - mLastMotionY, 0) / FRICTION);
			itemDimension = mFooterLayout.getContentSize();
		} else {
			newScrollValue = Math.round(Math.min(mInitialMotionY - mLastMotionY, 0) / FRICTION);
			itemDimension = mHeaderLayout.getContentSize();
		}
		setHeaderScroll(newScrollValue);

		if (newScrollValue != 0 && !isRefreshing()) {
			// Fraction of content revealed; for example, 100 of 80 gives 1.25. max with 1 avoids
			// dividing by zero when the content size is 0.
			float scale = Math.abs(newScrollValue) / (float) Math.max(itemDimension, 1);
			if (mCurrentMode == Mode.PULL_FROM_END) {
				mFooterLayout.onPull(scale);
			} else {
				mHeaderLayout.onPull(scale);
			}
			// Example with content size 80: scroll 60 enters PULL_TO_REFRESH, 100 moves on to
			// RELEASE_TO_REFRESH, and back to 60 returns to PULL_TO_REFRESH. RELEASE_TO_REFRESH is
			// reached only from PULL_TO_REFRESH.
			if (mState != State.PULL_TO_REFRESH && itemDimension >= Math.abs(newScrollValue)) {
				setState(State.PULL_TO_REFRESH);
			} else if (mState == State.PULL_TO_REFRESH && itemDimension < Math.abs(newScrollValue)) {
				setState(State.RELEASE_TO_REFRESH);
			}
		}
	}

	private void setHeaderScroll(int value) {
		final int maximumPullScroll = getMaximumPullScroll();
		// Example: max 500 and value -620 gives -500.
		value = Math.min(maximumPullScroll, Math.max(-maximumPullScroll, value));
		scrollTo(0, value);
	}

	private void setState(State state) {
		// Stored first, so isRefreshing already reflects it in onStateChanged and the listener.
		mState = state;
		switch (mState) {
		case RESET:
			mIsBeingDragged = false;
			mHeaderLayout.reset();
			mFooterLayout.reset();
			// Animates back to 0, hiding both loading views.
			smoothScrollTo(0);
			break;
		case PULL_TO_REFRESH:
			if (mCurrentMode == Mode.PULL_FROM_END) {
				mFooterLayout.pullToRefresh();
			} else {
				mHeaderLayout.pullToRefresh();
			}
			break;
		case RELEASE_TO_REFRESH:
			if (mCurrentMode == Mode.PULL_FROM_END) {
				mFooterLayout.releaseToRefresh();
			} else {
				mHeaderLayout.releaseToRefresh();
			}
			break;
		case REFRESHING:
		case MANUAL_REFRESHING:
			// 停在加载视图刚好全露出的位置，再通知监听
			if (mCurrentMode == Mode.PULL_FROM_END) {
				mFooterLayout.refreshing();
				// The footer is held open at a positive scroll equal to its content size; the
				// header at the negative of its size.
				smoothScrollTo(mFooterLayout.getContentSize());
			} else {
				mHeaderLayout.refreshing();
				smoothScrollTo(-mHeaderLayout.getContentSize());
			}
			onStateChanged();
			// The listener runs right after the animation is posted, not after it finishes.
			callRefreshListener();
			// Returns so onStateChanged is not called a second time.
			return;
		}
		onStateChanged();
	}

	private void callRefreshListener() {
		if (null != mOnRefreshListener) {
			mOnRefreshListener.onRefresh(this);
		} else if (null != mOnRefreshListener2) {
			if (mCurrentMode == Mode.PULL_FROM_START) {
				mOnRefreshListener2.onPullDownToRefresh(this);
			} else if (mCurrentMode == Mode.PULL_FROM_END) {
				mOnRefreshListener2.onPullUpToRefresh(this);
			}
		}
	}

	private void smoothScrollTo(int scrollValue) {
		if (null != mCurrentSmoothScrollRunnable) {
			// Stops any running animation first, so only one drives the scroll.
			mCurrentSmoothScrollRunnable.stop();
		}
		final int oldScrollValue = getScrollY();
		// Nothing is posted when already at the target.
		if (oldScrollValue != scrollValue) {
			mCurrentSmoothScrollRunnable = new SmoothScrollRunnable(oldScrollValue, scrollValue);
			post(mCurrentSmoothScrollRunnable);
		}
	}

	/**
	 * 在SMOOTH_SCROLL_DURATION_MS内由起点滚到终点
	 */
	final class SmoothScrollRunnable implements Runnable {
		private final Interpolator mInterpolator = new DecelerateInterpolator();
		private final int mScrollToY;
		private final int mScrollFromY;
		private boolean mContinueRunning = true;
		private long mStartTime = -1;
		private int mCurrentY = -1;

		public SmoothScrollRunnable(int fromY, int toY) {
			mScrollFromY = fromY;
			mScrollToY = toY;
		}

		@Override
		public void run() {
			if (mStartTime == -1) {
				// The first run only records the start time; movement begins on the next frame.
				mStartTime = SystemClock.uptimeMillis();
			} else {
				// Elapsed time in thousandths of the duration, clamped to 0..1000. Example: 100 ms
				// of 200 gives 500, which decelerates to 0.75. Going from -80 to 0, deltaY =
				// round(-80 * 0.75) = -60, so mCurrentY = -20.
				long normalizedTime = (1000 * (SystemClock.uptimeMillis() - mStartTime)) / SMOOTH_SCROLL_DURATION_MS;
				normalizedTime = Math.max(Math.min(normalizedTime, 1000), 0);
				final int deltaY = Math.round((mScrollFromY - mScrollToY)
						* mInterpolator.getInterpolation(normalizedTime / 1000f));
				mCurrentY = mScrollFromY - deltaY;
				setHeaderScroll(mCurrentY);
			}
			// Repeats about every 16 ms; at 1000 the interpolation is 1, so mCurrentY lands
			// exactly on the target and the loop ends.
			if (mContinueRunning && mScrollToY != mCurrentY) {
				postDelayed(this, 16);
			}
		}

		public void stop() {
			// The flag covers a run already in progress; removeCallbacks drops the queued one.
			mContinueRunning = false;
			removeCallbacks(this);
		}
	}

	/**
	 * 可拉动的方向
	 */
	public static enum Mode {

		/** 不能拉动 */
		DISABLED,

		/** 只能从顶部下拉 */
		PULL_FROM_START,

		/** 只能从底部上拉 */
		PULL_FROM_END,

		/** 上下都能拉 */
		BOTH;

		static Mode getDefault() {
			return PULL_FROM_START;
		}

		boolean permitsPullToRefresh() {
			// Only DISABLED refuses every pull.
			return this != DISABLED;
		}

		boolean showHeaderLoadingLayout() {
			return this == PULL_FROM_START || this == BOTH;
		}

		boolean showFooterLoadingLayout() {
			return this == PULL_FROM_END || this == BOTH;
		}
	}

	/**
	 * 加载视图图标的动画：ROTATE随拉动旋转，FLIP在可以松开时翻转
	 */
	public static enum AnimationStyle {
		ROTATE, FLIP;

		static AnimationStyle getDefault() {
			return ROTATE;
		}
	}

	private static enum State {
		/**
		 * MANUAL_REFRESHING comes from setRefreshing and REFRESHING from a release; isRefreshing
		 * treats both the same.
		 */
		RESET, PULL_TO_REFRESH, RELEASE_TO_REFRESH, REFRESHING, MANUAL_REFRESHING
	}

	/**
	 * 刷新监听：不分方向
	 */
	public static interface OnRefreshListener<V extends View> {
		public void onRefresh(final PullToRefreshBase<V> refreshView);
	}

	/**
	 * 刷新监听：分下拉和上拉
	 */
	public static interface OnRefreshListener2<V extends View> {
		public void onPullDownToRefresh(final PullToRefreshBase<V> refreshView);

		public void onPullUpToRefresh(final PullToRefreshBase<V> refreshView);
	}
}
