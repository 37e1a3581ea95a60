/*
 * Makes an ImageView zoomable and pannable inside a pager. Touches go to the platform tap
 * detector, for single taps and double-tap zoom steps, and to the nested ScaleDragDetector, for
 * drags, flings and pinches. All changes accumulate in mSuppMatrix on top of mBaseMatrix, which
 * fits the drawable. After each change, checkMatrixBounds corrects the translation and records
 * which horizontal edge is reached; onDrag uses that edge to let the parent intercept and turn the
 * page. Call update after the drawable changes; layout changes of the view recompute the base and
 * reset any zoom.
 */
package com.galvirel.cbh21mobile.ui.tupian.imagepager.photoView;

import java.lang.ref.WeakReference;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Matrix.ScaleToFit;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.OverScroller;

import com.galvirel.cbh21mobile.ui.tupian.imagepager.gesture.GestureDetector;
import com.galvirel.cbh21mobile.ui.tupian.imagepager.gesture.OnGestureListener;

/**
 * 给ImageView加上双指缩放、拖动、惯性滑动、双击缩放和单击回调(做法同PhotoView)。
 * 图片用Matrix显示：基础矩阵让图片居中适应控件，附加矩阵记录用户的缩放和平移。
 * 拖到图片边缘时把触摸事件交还给父控件(ViewPager)，以便翻页。
 */
public class PhotoViewAttacher implements View.OnTouchListener,
		OnGestureListener, ViewTreeObserver.OnGlobalLayoutListener {
	/**
	 * Limits and double-tap steps, measured on mSuppMatrix, so 1.0 is the fitted size.
	 */
	private static final float MIN_SCALE = 1.0f;
	private static final float MID_SCALE = 1.75f;
	private static final float MAX_SCALE = 3.0f;

	/**
	 * Which horizontal edge of the image touches the view: BOTH when the image is no wider than
	 * the view, NONE when both edges are off-screen.
	 */
	private static final int EDGE_NONE = -1;
	private static final int EDGE_LEFT = 0;
	private static final int EDGE_RIGHT = 1;
	private static final int EDGE_BOTH = 2;

	/**
	 * Weak, so the attacher does not keep the view alive; every use checks it for null.
	 */
	private WeakReference<ImageView> mImageView;
	// 拖动、缩放
	private GestureDetector mScaleDragDetector;
	// 单击、双击
	private android.view.GestureDetector mGestureDetector;

	private final Matrix mBaseMatrix = new Matrix();
	/**
	 * Scratch results: getDrawMatrix and getDisplayRect refill and return these same objects, so a
	 * returned value changes on the next call.
	 */
	private final Matrix mDrawMatrix = new Matrix();
	private final Matrix mSuppMatrix = new Matrix();
	private final RectF mDisplayRect = new RectF();
	private final float[] mMatrixValues = new float[9];

	/**
	 * View bounds at the last base-matrix update, used by onGlobalLayout to detect real changes.
	 */
	private int mIvTop, mIvRight, mIvBottom, mIvLeft;
	private int mScrollEdge = EDGE_BOTH;
	private FlingRunnable mCurrentFlingRunnable;
	private OnPhotoTapListener mPhotoTapListener;

	/**
	 * 单击图片时回调，x、y为点击处在图片宽高中的比例(0~1)
	 */
	public static interface OnPhotoTapListener {
		void onPhotoTap(View view, float x, float y);
	}

	public PhotoViewAttacher(ImageView imageView) {
		mImageView = new WeakReference<ImageView>(imageView);
		// Replaces any touch listener already set on the view.
		imageView.setOnTouchListener(this);
		ViewTreeObserver observer = imageView.getViewTreeObserver();
		if (null != observer) {
			// 控件尺寸确定或改变后重新计算基础矩阵
			observer.addOnGlobalLayoutListener(this);
		}
		// MATRIX scale type is required for setImageMatrix to take effect.
		imageView.setScaleType(ScaleType.MATRIX);

		Context context = imageView.getContext();
		mScaleDragDetector = new ScaleDragDetector(context);
		mScaleDragDetector.setOnGestureListener(this);
		mGestureDetector = new android.view.GestureDetector(context,
				new android.view.GestureDetector.SimpleOnGestureListener() {

					@Override
					public boolean onSingleTapConfirmed(MotionEvent e) {
						ImageView imageView = getImageView();
						if (null != imageView && null != mPhotoTapListener) {
							RectF displayRect = getDisplayRect(getDrawMatrix());
							if (null != displayRect) {
								final float x = e.getX(), y = e.getY();
								// 只响应点在图片范围内的单击
								if (displayRect.contains(x, y)) {
									// Fractions of the displayed image: with the image shown from
									// x=0 to x=1000, a tap at 250 gives 0.25.
									float xResult = (x - displayRect.left)
											/ displayRect.width();
									float yResult = (y - displayRect.top)
											/ displayRect.height();
									mPhotoTapListener.onPhotoTap(imageView,
											xResult, yResult);
									return true;
								}
							}
						}
						return false;
					}

					@Override
					public boolean onDoubleTap(MotionEvent e) {
						// 双击在 1 -> 1.75 -> 3 -> 1 倍之间切换
						float scale = getScale();
						float x = e.getX();
						float y = e.getY();
						// Examples: scale 1.5 zooms to 1.75, 2.9 zooms to 3, and 3.0 returns to 1.
						if (scale < MID_SCALE) {
							zoomTo(MID_SCALE, x, y);
						} else if (scale < MAX_SCALE) {
							zoomTo(MAX_SCALE, x, y);
						} else {
							zoomTo(MIN_SCALE, x, y);
						}
						return true;
					}
				});
		// Before layout the view size is 0, so the base stays identity until onGlobalLayout sees
		// real bounds.
		update();
	}

	public void setOnPhotoTapListener(OnPhotoTapListener listener) {
		mPhotoTapListener = listener;
	}

	/**
	 * 图片换了(占位图换成真正的图)后调用，按新图片尺寸重算矩阵，缩放复位
	 */
	public void update() {
		ImageView imageView = getImageView();
		if (null != imageView) {
			imageView.setScaleType(ScaleType.MATRIX);
			updateBaseMatrix(imageView.getDrawable());
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent ev) {
		boolean handled = false;
		// Without a drawable the event is not handled, so the parent gets normal handling.
		if (null != ((ImageView) v).getDrawable()) {
			if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
				// 先由图片处理，拖到边缘时再交还给ViewPager
				ViewParent parent = v.getParent();
				if (null != parent) {
					parent.requestDisallowInterceptTouchEvent(true);
				}
				// A new touch stops any running fling.
				cancelFling();
			}
			// Both detectors see every event; the result is true if either consumed it.
			if (mGestureDetector.onTouchEvent(ev)) {
				handled = true;
			}
			if (mScaleDragDetector.onTouchEvent(ev)) {
				handled = true;
			}
		}
		return handled;
	}

	@Override
	public void onDrag(float dx, float dy) {
		// Movement during a pinch is left to the focal-point scaling.
		if (mScaleDragDetector.isScaling()) {
			return;
		}
		ImageView imageView = getImageView();
		if (null == imageView) {
			return;
		}
		mSuppMatrix.postTranslate(dx, dy);
		// This also updates mScrollEdge, so the test below uses the edge state after this drag.
		checkAndDisplayMatrix();

		// 已到边缘且继续往外拖时，允许ViewPager拦截以翻页
		if (mScrollEdge == EDGE_BOTH
				|| (mScrollEdge == EDGE_LEFT && dx >= 1f)
				|| (mScrollEdge == EDGE_RIGHT && dx <= -1f)) {
			ViewParent parent = imageView.getParent();
			if (null != parent) {
				parent.requestDisallowInterceptTouchEvent(false);
			}
		}
	}

	@Override
	public void onFling(float startX, float startY, float velocityX,
			float velocityY) {
		ImageView imageView = getImageView();
		if (null == imageView) {
			return;
		}
		mCurrentFlingRunnable = new FlingRunnable(imageView.getContext());
		mCurrentFlingRunnable.fling(getImageViewWidth(imageView),
				getImageViewHeight(imageView), (int) velocityX,
				(int) velocityY);
		imageView.post(mCurrentFlingRunnable);
	}

	@Override
	public void onScale(float scaleFactor, float focusX, float focusY) {
		float scale = getScale();
		// 限制在最小、最大倍数之间
		if ((scale < MAX_SCALE || scaleFactor < 1f)
				&& (scale > MIN_SCALE || scaleFactor > 1f)) {
			mSuppMatrix.postScale(scaleFactor, scaleFactor, focusX, focusY);
			checkAndDisplayMatrix();
		}
	}

	@Override
	public void onGlobalLayout() {
		ImageView imageView = getImageView();
		if (null != imageView) {
			final int top = imageView.getTop();
			final int right = imageView.getRight();
			final int bottom = imageView.getBottom();
			final int left = imageView.getLeft();
			// 控件位置或大小变化时才重算，避免每次布局都把缩放复位
			if (top != mIvTop || bottom != mIvBottom || left != mIvLeft
					|| right != mIvRight) {
				// Also resets the user's zoom and pan.
				updateBaseMatrix(imageView.getDrawable());
				mIvTop = top;
				mIvRight = right;
				mIvBottom = bottom;
				mIvLeft = left;
			}
		}
	}

	private ImageView getImageView() {
		return mImageView != null ? mImageView.get() : null;
	}

	private float getScale() {
		mSuppMatrix.getValues(mMatrixValues);
		// The X scale alone is enough because every postScale here uses the same factor on both
		// axes.
		return mMatrixValues[Matrix.MSCALE_X];
	}

	private void zoomTo(float scale, float focalX, float focalY) {
		ImageView imageView = getImageView();
		if (null != imageView) {
			// Runs on the UI thread, one step per animation frame.
			imageView.post(new AnimatedZoomRunnable(getScale(), scale, focalX,
					focalY));
		}
	}

	private void cancelFling() {
		if (null != mCurrentFlingRunnable) {
			mCurrentFlingRunnable.cancelFling();
			mCurrentFlingRunnable = null;
		}
	}

	private Matrix getDrawMatrix() {
		// The support matrix is applied after the base, so its scale focal points and translations
		// are in view pixels.
		mDrawMatrix.set(mBaseMatrix);
		mDrawMatrix.postConcat(mSuppMatrix);
		return mDrawMatrix;
	}

	private void checkAndDisplayMatrix() {
		// Returns false only when the view or drawable is gone; the matrix is then not pushed.
		if (checkMatrixBounds()) {
			setImageViewMatrix(getDrawMatrix());
		}
	}

	/**
	 * 修正平移：图片比控件小时居中，比控件大时不留空边；同时记下左右边缘状态
	 */
	private boolean checkMatrixBounds() {
		ImageView imageView = getImageView();
		if (null == imageView) {
			return false;
		}
		RectF rect = getDisplayRect(getDrawMatrix());
		if (null == rect) {
			return false;
		}
		final float height = rect.height(), width = rect.width();
		float deltaX = 0, deltaY = 0;

		final int viewHeight = getImageViewHeight(imageView);
		if (height <= viewHeight) {
			// Centres a short image: a 400-pixel-tall image with its top at 100 in an 800-pixel
			// view moves by 200-100=100. A tall image is instead pulled so that no gap is left at
			// the top or bottom.
			deltaY = (viewHeight - height) / 2 - rect.top;
		} else if (rect.top > 0) {
			deltaY = -rect.top;
		} else if (rect.bottom < viewHeight) {
			deltaY = viewHeight - rect.bottom;
		}

		final int viewWidth = getImageViewWidth(imageView);
		if (width <= viewWidth) {
			deltaX = (viewWidth - width) / 2 - rect.left;
			mScrollEdge = EDGE_BOTH;
		} else if (rect.left > 0) {
			mScrollEdge = EDGE_LEFT;
			deltaX = -rect.left;
		} else if (rect.right < viewWidth) {
			deltaX = viewWidth - rect.right;
			mScrollEdge = EDGE_RIGHT;
		} else {
			mScrollEdge = EDGE_NONE;
		}

		// The correction goes into mSuppMatrix, so the draw matrix must be rebuilt afterwards, as
		// checkAndDisplayMatrix does.
		mSuppMatrix.postTranslate(deltaX, deltaY);
		return true;
	}

	/**
	 * 图片按给定矩阵显示时所占的区域，没有图片时为null
	 */
	private RectF getDisplayRect(Matrix matrix) {
		ImageView imageView = getImageView();
		if (null != imageView) {
			Drawable d = imageView.getDrawable();
			if (null != d) {
				mDisplayRect.set(0, 0, d.getIntrinsicWidth(),
						d.getIntrinsicHeight());
				// Maps in place into the shared mDisplayRect.
				matrix.mapRect(mDisplayRect);
				return mDisplayRect;
			}
		}
		return null;
	}

	private void setImageViewMatrix(Matrix matrix) {
		ImageView imageView = getImageView();
		if (null != imageView) {
			imageView.setImageMatrix(matrix);
		}
	}

	/**
	 * 基础矩阵：图片等比缩放后居中放进控件，并清掉用户的缩放和平移
	 */
	private void updateBaseMatrix(Drawable d) {
		ImageView imageView = getImageView();
		if (null == imageView || null == d) {
			return;
		}
		final float viewWidth = getImageViewWidth(imageView);
		final float viewHeight = getImageViewHeight(imageView);
		final int drawableWidth = d.getIntrinsicWidth();
		final int drawableHeight = d.getIntrinsicHeight();

		mBaseMatrix.reset();
		// Fits the drawable inside the view, keeping its aspect ratio. For example, 2000x1000 into
		// 1000x1600 scales by 0.5 to 1000x500 and offsets it by 550 vertically. A zero size, as
		// before layout, leaves the identity.
		if (drawableWidth > 0 && drawableHeight > 0 && viewWidth > 0
				&& viewHeight > 0) {
			RectF src = new RectF(0, 0, drawableWidth, drawableHeight);
			RectF dst = new RectF(0, 0, viewWidth, viewHeight);
			mBaseMatrix.setRectToRect(src, dst, ScaleToFit.CENTER);
		}

		mSuppMatrix.reset();
		setImageViewMatrix(getDrawMatrix());
		// Records mScrollEdge for the new image.
		checkMatrixBounds();
	}

	private int getImageViewWidth(ImageView imageView) {
		// Content size excludes padding, and all bounds and fling ranges use it.
		return imageView.getWidth() - imageView.getPaddingLeft()
				- imageView.getPaddingRight();
	}

	private int getImageViewHeight(ImageView imageView) {
		return imageView.getHeight() - imageView.getPaddingTop()
				- imageView.getPaddingBottom();
	}

	/**
	 * 双击缩放的动画，每帧按固定比例放大或缩小，直到目标倍数
	 */
	private class AnimatedZoomRunnable implements Runnable {
		/**
		 * Each frame multiplies by 1.07 or 0.93. From 1 to 1.75, eight frames reach about 1.718
		 * and the ninth about 1.838, which the last step scales back by 1.75/1.838.
		 */
		static final float ANIMATION_SCALE_PER_ITERATION_IN = 1.07f;
		static final float ANIMATION_SCALE_PER_ITERATION_OUT = 0.93f;

		private final float mFocalX, mFocalY;
		private final float mTargetZoom;
		private final float mDeltaScale;

		public AnimatedZoomRunnable(final float currentZoom,
				final float targetZoom, final float focalX, final float focalY) {
			mTargetZoom = targetZoom;
			mFocalX = focalX;
			mFocalY = focalY;
			// The direction is fixed once; if the current and target zoom are equal, it zooms out
			// one frame and then corrects back.
			mDeltaScale = currentZoom < targetZoom ? ANIMATION_SCALE_PER_ITERATION_IN
					: ANIMATION_SCALE_PER_ITERATION_OUT;
		}

		@Override
		public void run() {
			ImageView imageView = getImageView();
			if (null == imageView) {
				return;
			}
			mSuppMatrix.postScale(mDeltaScale, mDeltaScale, mFocalX, mFocalY);
			checkAndDisplayMatrix();

			final float currentScale = getScale();
			if ((mDeltaScale > 1f && currentScale < mTargetZoom)
					|| (mDeltaScale < 1f && mTargetZoom < currentScale)) {
				// Reposts for the next frame until the target is reached or passed.
				ViewCompat.postOnAnimation(imageView, this);
			} else {
				// 最后一帧校正到正好的目标倍数
				final float delta = mTargetZoom / currentScale;
				mSuppMatrix.postScale(delta, delta, mFocalX, mFocalY);
				checkAndDisplayMatrix();
			}
		}
	}

	/**
	 * 松手后的惯性滑动
	 */
	private class FlingRunnable implements Runnable {
		private final OverScroller mScroller;
		private int mCurrentX, mCurrentY;

		public FlingRunnable(Context context) {
			mScroller = new OverScroller(context);
		}

		public void cancelFling() {
			mScroller.forceFinished(true);
		}

		public void fling(int viewWidth, int viewHeight, int velocityX,
				int velocityY) {
			final RectF rect = getDisplayRect(getDrawMatrix());
			if (null == rect) {
				return;
			}
			// Scroll coordinates count how far the image's left or top edge lies outside the view.
			// An image 2000 wide in a 1000-pixel view with left at -300 starts at 300, with a
			// range of 0 to 1000.
			final int startX = Math.round(-rect.left);
			final int minX, maxX, minY, maxY;
			if (viewWidth < rect.width()) {
				minX = 0;
				maxX = Math.round(rect.width() - viewWidth);
			} else {
				// An image no wider than the view gets a zero-length range, so it does not move
				// horizontally.
				minX = maxX = startX;
			}

			final int startY = Math.round(-rect.top);
			if (viewHeight < rect.height()) {
				minY = 0;
				maxY = Math.round(rect.height() - viewHeight);
			} else {
				minY = maxY = startY;
			}

			mCurrentX = startX;
			mCurrentY = startY;
			// 图片能滑动时才开始
			if (startX != maxX || startY != maxY) {
				// The two zeros disable overscroll.
				mScroller.fling(startX, startY, velocityX, velocityY, minX,
						maxX, minY, maxY, 0, 0);
			}
		}

		@Override
		public void run() {
			if (mScroller.isFinished()) {
				return;
			}
			ImageView imageView = getImageView();
			if (null != imageView && mScroller.computeScrollOffset()) {
				final int newX = mScroller.getCurrX();
				final int newY = mScroller.getCurrY();
				// A growing scroll offset moves the image left or up: going from 300 to 320
				// translates by -20.
				mSuppMatrix.postTranslate(mCurrentX - newX, mCurrentY - newY);
				// Bounds come from the scroller range, so checkMatrixBounds is not called here.
				setImageViewMatrix(getDrawMatrix());
				mCurrentX = newX;
				mCurrentY = newY;
				ViewCompat.postOnAnimation(imageView, this);
			}
		}
	}

	/**
	 * 由原始触摸事件识别拖动、惯性滑动和双指缩放，回调给OnGestureListener
	 */
	private static class ScaleDragDetector implements GestureDetector {
		private static final int INVALID_POINTER_ID = -1;

		private final float mTouchSlop;
		private final float mMinimumVelocity;
		private final ScaleGestureDetector mDetector;
		private OnGestureListener mListener;
		private VelocityTracker mVelocityTracker;
		private boolean mIsDragging;
		private float mLastTouchX;
		private float mLastTouchY;
		private int mActivePointerId = INVALID_POINTER_ID;

		public ScaleDragDetector(Context context) {
			final ViewConfiguration configuration = ViewConfiguration
					.get(context);
			mMinimumVelocity = configuration.getScaledMinimumFlingVelocity();
			mTouchSlop = configuration.getScaledTouchSlop();
			mDetector = new ScaleGestureDetector(context,
					new ScaleGestureDetector.SimpleOnScaleGestureListener() {

						@Override
						public boolean onScale(ScaleGestureDetector detector) {
							float scaleFactor = detector.getScaleFactor();
							if (Float.isNaN(scaleFactor)
									|| Float.isInfinite(scaleFactor)) {
								return false;
							}
							mListener.onScale(scaleFactor,
									detector.getFocusX(), detector.getFocusY());
							return true;
						}
					});
		}

		@Override
		public boolean isScaling() {
			// True during a pinch, which makes onDrag ignore movement.
			return mDetector.isInProgress();
		}

		@Override
		public void setOnGestureListener(OnGestureListener listener) {
			mListener = listener;
		}

		@Override
		public boolean onTouchEvent(MotionEvent ev) {
			// The scale detector sees every event before the drag tracking runs.
			mDetector.onTouchEvent(ev);

			// 多指时跟踪当前活动的那根手指
			final int action = ev.getActionMasked();
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				mActivePointerId = ev.getPointerId(0);
				break;
			case MotionEvent.ACTION_POINTER_UP:
				final int pointerIndex = ev.getActionIndex();
				if (ev.getPointerId(pointerIndex) == mActivePointerId) {
					// When the tracked finger lifts, tracking moves to the other finger and the
					// last position is reset to it so that the drag does not jump.
					final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
					mActivePointerId = ev.getPointerId(newPointerIndex);
					mLastTouchX = ev.getX(newPointerIndex);
					mLastTouchY = ev.getY(newPointerIndex);
				}
				break;
			default:
				break;
			}
			int activeIndex = ev.findPointerIndex(mActivePointerId);
			// Falls back to the first pointer when the tracked id is invalid or not in this event.
			if (activeIndex < 0) {
				activeIndex = 0;
			}
			final float x = ev.getX(activeIndex);
			final float y = ev.getY(activeIndex);

			switch (action) {
			case MotionEvent.ACTION_DOWN:
				mVelocityTracker = VelocityTracker.obtain();
				mVelocityTracker.addMovement(ev);
				mLastTouchX = x;
				mLastTouchY = y;
				mIsDragging = false;
				break;
			case MotionEvent.ACTION_MOVE:
				final float dx = x - mLastTouchX, dy = y - mLastTouchY;
				if (!mIsDragging) {
					// 移动超过系统的最小滑动距离才算拖动
					mIsDragging = Math.sqrt((dx * dx) + (dy * dy)) >= mTouchSlop;
				}
				if (mIsDragging) {
					// The last position updates only while dragging, so movement accumulates from
					// the down point until it passes the slop.
					mListener.onDrag(dx, dy);
					mLastTouchX = x;
					mLastTouchY = y;
					if (null != mVelocityTracker) {
						mVelocityTracker.addMovement(ev);
					}
				}
				break;
			case MotionEvent.ACTION_CANCEL:
				mActivePointerId = INVALID_POINTER_ID;
				if (null != mVelocityTracker) {
					mVelocityTracker.recycle();
					mVelocityTracker = null;
				}
				break;
			case MotionEvent.ACTION_UP:
				mActivePointerId = INVALID_POINTER_ID;
				if (mIsDragging && null != mVelocityTracker) {
					mLastTouchX = x;
					mLastTouchY = y;
					mVelocityTracker.addMovement(ev);
					// Velocity in pixels per second, compared with the system minimum fling
					// velocity.
					mVelocityTracker.computeCurrentVelocity(1000);
					final float vX = mVelocityTracker.getXVelocity();
					final float vY = mVelocityTracker.getYVelocity();
					if (Math.max(Math.abs(vX), Math.abs(vY)) >= mMinimumVelocity) {
						// Negated because fling coordinates are scroll offsets, which move
						// opposite to the finger.
						mListener.onFling(mLastTouchX, mLastTouchY, -vX, -vY);
					}
				}
				if (null != mVelocityTracker) {
					mVelocityTracker.recycle();
					mVelocityTracker = null;
				}
				break;
			default:
				break;
			}
			// Always true, so onTouch reports every event as handled whenever a drawable is
			// present.
			return true;
		}
	}
}
