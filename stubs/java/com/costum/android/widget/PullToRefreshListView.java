// Stand-in for the com.costum.android.widget pull-to-refresh list (not served by any registry): a
// ListView that fires OnRefreshListener when it is pulled down past its top and let go. The pull
// opens a gap above the first row (top padding) in which the hint is drawn; it is not a header
// view, so getHeaderViewsCount() counts only the app's own headers, as the app's code expects.
package com.costum.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.widget.ListView;

public class PullToRefreshListView extends ListView {

	private static final int TAP_TO_REFRESH = 1;
	private static final int PULL_TO_REFRESH = 2;
	private static final int RELEASE_TO_REFRESH = 3;
	private static final int REFRESHING = 4;

	private OnRefreshListener mOnRefreshListener;
	private int mRefreshState = TAP_TO_REFRESH;
	/** 拉开超过这个高度后松手即刷新，刷新中也保持这个高度 */
	private final int mHeaderHeight;
	private final int mOriginalTopPadding;
	private final Paint mHintPaint;
	/** 开始计算下拉距离的位置，-1 表示还没有 */
	private float mStartY = -1;
	private boolean mPulling = false;

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mHeaderHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60,
				context.getResources().getDisplayMetrics());
		mOriginalTopPadding = getPaddingTop();
		mHintPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mHintPaint.setColor(Color.GRAY);
		mHintPaint.setTextAlign(Paint.Align.CENTER);
		mHintPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14,
				context.getResources().getDisplayMetrics()));
	}

	public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
		mOnRefreshListener = onRefreshListener;
	}

	/**
	 * 进入刷新状态（显示“正在刷新...”）并通知监听器；下拉松手后调用，代码也可以直接调用。
	 */
	public void onRefresh() {
		mRefreshState = REFRESHING;
		setHeaderPadding(mHeaderHeight);
		if (mOnRefreshListener != null) {
			mOnRefreshListener.onRefresh();
		}
	}

	/**
	 * 刷新结束，收起顶部的提示。
	 */
	public void onRefreshComplete() {
		mRefreshState = TAP_TO_REFRESH;
		setHeaderPadding(0);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float y = event.getY();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mStartY = y;
			break;
		case MotionEvent.ACTION_MOVE:
			if (mRefreshState == REFRESHING) {
				break;
			}
			// The down may have gone to a child, or the list is not yet at its top: the pull is
			// measured from here.
			if (mStartY < 0 || (!mPulling && !isAtTop())) {
				mStartY = y;
				break;
			}
			int pull = (int) ((y - mStartY) / 2);
			if (pull > 0) {
				if (!mPulling) {
					mPulling = true;
					// The list stops tracking this gesture, so it neither scrolls nor clicks.
					sendToList(event, MotionEvent.ACTION_CANCEL);
				}
				mRefreshState = pull >= mHeaderHeight ? RELEASE_TO_REFRESH : PULL_TO_REFRESH;
				setHeaderPadding(pull);
				return true;
			}
			if (mPulling) {
				// Pushed back above the top: an ordinary scroll again.
				mPulling = false;
				mRefreshState = TAP_TO_REFRESH;
				setHeaderPadding(0);
				mStartY = y;
				// The list tracks the gesture again from here.
				sendToList(event, MotionEvent.ACTION_DOWN);
				return true;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mStartY = -1;
			if (mPulling) {
				mPulling = false;
				if (mRefreshState == RELEASE_TO_REFRESH) {
					onRefresh();
				} else {
					mRefreshState = TAP_TO_REFRESH;
					setHeaderPadding(0);
				}
				return true;
			}
			break;
		}
		return super.onTouchEvent(event);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		int gap = getPaddingTop() - mOriginalTopPadding;
		if (gap > 0) {
			String hint;
			if (mRefreshState == REFRESHING) {
				hint = "正在刷新...";
			} else if (mRefreshState == RELEASE_TO_REFRESH) {
				hint = "松开立即刷新";
			} else {
				hint = "下拉刷新";
			}
			float baseline = mOriginalTopPadding + gap / 2f
					- (mHintPaint.ascent() + mHintPaint.descent()) / 2f;
			canvas.drawText(hint, getWidth() / 2f, baseline, mHintPaint);
		}
	}

	private boolean isAtTop() {
		return getFirstVisiblePosition() == 0
				&& (getChildCount() == 0 || getChildAt(0).getTop() >= getPaddingTop());
	}

	private void setHeaderPadding(int gap) {
		setPadding(getPaddingLeft(), mOriginalTopPadding + gap, getPaddingRight(), getPaddingBottom());
		invalidate();
	}

	private void sendToList(MotionEvent event, int action) {
		MotionEvent copy = MotionEvent.obtain(event);
		copy.setAction(action);
		super.onTouchEvent(copy);
		copy.recycle();
	}

	public interface OnRefreshListener {
		/** 下拉刷新时调用 */
		public void onRefresh();
	}
}
