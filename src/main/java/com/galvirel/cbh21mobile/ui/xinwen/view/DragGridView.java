/*
 * Implements long-press drag reordering on a GridView. dispatchTouchEvent records the down point
 * and, when the pressed item is draggable, schedules mLongClickRunnable; the runnable snapshots
 * the item into a bitmap, hides it and blocks parent interception. While dragging, onTouchEvent
 * moves the bitmap drawn in dispatchDraw, reports each crossed position through
 * OnChanageListener.onChange and scrolls the outer ScrollView near its edges, and up or cancel
 * ends everything in onStopDrag. The view only tracks positions; reordering the data is left to
 * the listener.
 */
package com.galvirel.cbh21mobile.ui.xinwen.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ScrollView;

/**
 * 可拖拽排序的栏目GridView：长按栏目拖动，经过其他栏目时交换位置（前两个栏目固定不动）。
 * 放在ScrollView中，高度随内容展开；拖到ScrollView上下边缘时自动滚动。
 */
public class DragGridView extends GridView {
	/** 长按多久开始拖动 */
	private static final long DRAG_RESPONSE_MS = 500;
	/** 固定栏目数，前两个不能拖动也不能被换走 */
	private static final int FIXED_COUNT = 2;
	/** 自动滚动的边缘宽度和每次滚动距离(px) */
	private static final int SCROLL_EDGE = 60;
	private static final int SCROLL_STEP = 20;

	/**
	 * True from the long-press runnable until onStopDrag; while set, onTouchEvent consumes events
	 * instead of GridView.
	 */
	private boolean isDrag = false;
	private int mDownX;
	private int mDownY;
	/**
	 * Last finger position in this view's coordinates, where dispatchDraw places the bitmap.
	 */
	private int moveX;
	private int moveY;
	/** 正在拖动的位置 */
	private int mDragPosition = INVALID_POSITION;
	/**
	 * Child pressed at down; null when the press hit a fixed item or empty space, which makes the
	 * runnable do nothing.
	 */
	private View mStartDragItemView;
	/** 拖动时跟随手指的栏目图像 */
	private Bitmap mDragBitmap;
	/** 按下点在栏目内的偏移 */
	private int mPointToItemLeft;
	private int mPointToItemTop;

	private ScrollView mScrollView;
	private OnChanageListener onChanageListener;
	/**
	 * Bound to the thread that builds the view, so the runnable runs on the UI thread.
	 */
	private Handler mHandler = new Handler();

	public DragGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** 设置外层ScrollView，拖动时禁止其拦截事件并在边缘自动滚动 */
	public void setScrollView(ScrollView scrollView) {
		this.mScrollView = scrollView;
	}

	public void setOnChangeListener(OnChanageListener onChanageListener) {
		this.onChanageListener = onChanageListener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// 在ScrollView中展开全部行
		int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,
				MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, expandSpec);
	}

	/** 长按后开始拖动 */
	private Runnable mLongClickRunnable = new Runnable() {
		@Override
		public void run() {
			if (mStartDragItemView == null) {
				return;
			}
			isDrag = true;
			// Bitmap.createBitmap throws on a zero width or height, so the pressed item must
			// already be laid out.
			mDragBitmap = Bitmap.createBitmap(mStartDragItemView.getWidth(),
					mStartDragItemView.getHeight(), Bitmap.Config.ARGB_8888);
			mStartDragItemView.draw(new Canvas(mDragBitmap));
			// Hidden rather than removed, so the grid keeps its slot while only the bitmap shows.
			mStartDragItemView.setVisibility(View.INVISIBLE);
			// Starting at the down point puts the bitmap exactly over the item before the first
			// move.
			moveX = mDownX;
			moveY = mDownY;
			if (getParent() != null) {
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			if (mScrollView != null) {
				mScrollView.requestDisallowInterceptTouchEvent(true);
			}
			invalidate();
		}
	};

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			mDownX = (int) ev.getX();
			mDownY = (int) ev.getY();
			// INVALID_POSITION when the press lands in a gap between items.
			mDragPosition = pointToPosition(mDownX, mDownY);
			mStartDragItemView = null;
			// e.g. a press at position 1 leaves mStartDragItemView null, so no drag can start.
			if (mDragPosition != INVALID_POSITION && mDragPosition >= FIXED_COUNT) {
				// Child index is adapter position minus first visible position; e.g. position 5
				// with first visible 2 is child 3.
				mStartDragItemView = getChildAt(mDragPosition - getFirstVisiblePosition());
				if (mStartDragItemView != null) {
					// Offset of the grab point inside the item, so the drawn bitmap keeps that
					// point under the finger.
					mPointToItemLeft = mDownX - mStartDragItemView.getLeft();
					mPointToItemTop = mDownY - mStartDragItemView.getTop();
					mHandler.postDelayed(mLongClickRunnable, DRAG_RESPONSE_MS);
				}
			}
			break;
		case MotionEvent.ACTION_MOVE:
			// 长按之前手指移出按下的栏目则取消拖动
			if (!isDrag && mStartDragItemView != null
					&& !isTouchInItem(mStartDragItemView, (int) ev.getX(), (int) ev.getY())) {
				mHandler.removeCallbacks(mLongClickRunnable);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// A release before the delay removes the pending runnable, so a quick tap never starts
			// a drag.
			mHandler.removeCallbacks(mLongClickRunnable);
			break;
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// While dragging, every event is consumed and GridView's own scrolling and clicks are
		// skipped.
		if (isDrag && mDragBitmap != null) {
			switch (ev.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_MOVE:
				moveX = (int) ev.getX();
				moveY = (int) ev.getY();
				invalidate();
				onSwapItem(moveX, moveY);
				// Raw screen Y because autoScroll compares it with the ScrollView's position on
				// screen.
				autoScroll(ev.getRawY());
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				onStopDrag();
				break;
			}
			return true;
		}
		return super.onTouchEvent(ev);
	}

	private boolean isTouchInItem(View dragView, int x, int y) {
		// Inclusive bounds in the grid's coordinates, the same space as the child's getLeft and
		// getTop.
		return x >= dragView.getLeft() && x <= dragView.getRight()
				&& y >= dragView.getTop() && y <= dragView.getBottom();
	}

	/** 手指经过其他栏目时交换位置 */
	private void onSwapItem(int x, int y) {
		// e.g. dragging from 4 over 6 calls onChange(4, 6) and sets mDragPosition to 6; a later
		// move over 5 reports onChange(6, 5).
		int tempPosition = pointToPosition(x, y);
		// Gaps, the dragged item's own slot and positions 0 and 1 are ignored.
		if (tempPosition != INVALID_POSITION && tempPosition != mDragPosition
				&& tempPosition >= FIXED_COUNT) {
			if (onChanageListener != null) {
				onChanageListener.onChange(mDragPosition, tempPosition);
			}
			mDragPosition = tempPosition;
		}
	}

	/** 拖到ScrollView可见区域的上下边缘时滚动 */
	private void autoScroll(float rawY) {
		if (mScrollView == null) {
			return;
		}
		int[] location = new int[2];
		mScrollView.getLocationOnScreen(location);
		int top = location[1];
		int bottom = top + mScrollView.getHeight();
		// With the ScrollView's top at 200 on screen, a finger at rawY 250 is within 60 px of it
		// and scrolls up 20 px on each move event.
		if (rawY < top + SCROLL_EDGE) {
			mScrollView.smoothScrollBy(0, -SCROLL_STEP);
		} else if (rawY > bottom - SCROLL_EDGE) {
			mScrollView.smoothScrollBy(0, SCROLL_STEP);
		}
	}

	/** 停止拖动，显示落下的栏目 */
	private void onStopDrag() {
		isDrag = false;
		if (mDragBitmap != null) {
			// Frees the pixels; the field is then nulled so dispatchDraw and onTouchEvent stop
			// using it.
			mDragBitmap.recycle();
			mDragBitmap = null;
		}
		if (onChanageListener != null) {
			// Called before the views are shown again, so the listener settles its data first.
			onChanageListener.stopChange();
		}
		// 适配器清除隐藏位置时不刷新，这里把落点和起点的栏目重新显示出来
		View dropView = getChildAt(mDragPosition - getFirstVisiblePosition());
		if (dropView != null) {
			dropView.setVisibility(View.VISIBLE);
		}
		if (mStartDragItemView != null) {
			mStartDragItemView.setVisibility(View.VISIBLE);
			// Cleared so a runnable left over from this gesture does nothing.
			mStartDragItemView = null;
		}
		if (getParent() != null) {
			// Parents may intercept again, restoring normal scrolling of the page.
			getParent().requestDisallowInterceptTouchEvent(false);
		}
		if (mScrollView != null) {
			mScrollView.requestDisallowInterceptTouchEvent(false);
		}
		invalidate();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// Drawn after the children so the dragged bitmap sits on top of them.
		super.dispatchDraw(canvas);
		// 拖动的栏目画在最上层，跟随手指
		if (isDrag && mDragBitmap != null) {
			// Subtracting the grab offsets keeps the item's top-left where it was relative to the
			// finger.
			canvas.drawBitmap(mDragBitmap, moveX - mPointToItemLeft, moveY - mPointToItemTop, null);
		}
	}

	/** 拖动交换的回调 */
	public interface OnChanageListener {
		/** 从from位置换到to位置 */
		void onChange(int from, int to);

		/** 拖动结束 */
		void stopChange();
	}
}
