package com.galvirel.cbh21mobile.ui.common.view.dragview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * 未读数气泡的拖动消除：按住气泡拖动，气泡跟着手指，和原位置之间有一条粘连；
 * 拖出最大距离后松手，气泡“爆炸”消失并回调OnDragCompeteListener，没拖出则弹回原处。
 * 拖动时在窗口最上层盖一层视图(DropCover)来画气泡。
 */
public class CoverManager {

	private static CoverManager mCoverManager;

	private Activity mActivity;
	/** 最大拖动距离(像素)，超过后粘连断开，松手即消除 */
	private int mMaxDragDistance = 100;
	/** 爆炸动画的时长(毫秒) */
	private int mExplosionTime = 200;

	private CoverManager() {
	}

	public static synchronized CoverManager getInstance() {
		if (mCoverManager == null) {
			mCoverManager = new CoverManager();
		}
		return mCoverManager;
	}

	/**
	 * 绑定气泡所在的页面，拖动时盖在它的窗口上
	 */
	public void init(Activity activity) {
		mActivity = activity;
	}

	public void setMaxDragDistance(int maxDragDistance) {
		mMaxDragDistance = maxDragDistance;
	}

	public void setExplosionTime(int explosionTime) {
		mExplosionTime = explosionTime;
	}

	/**
	 * 让一个气泡可以拖动消除
	 */
	public void start(View target, final OnDragCompeteListener listener) {
		target.setOnTouchListener(new View.OnTouchListener() {
			private DropCover mCover;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					if (mActivity == null || v.getWidth() == 0 || v.getHeight() == 0) {
						return false;
					}
					// 不让列表拦截拖动
					v.getParent().requestDisallowInterceptTouchEvent(true);
					mCover = new DropCover(mActivity, v, listener);
					mCover.update(event.getRawX(), event.getRawY());
					return true;
				case MotionEvent.ACTION_MOVE:
					if (mCover != null) {
						mCover.update(event.getRawX(), event.getRawY());
					}
					return true;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					if (mCover != null) {
						mCover.finish();
						mCover = null;
					}
					return true;
				}
				return false;
			}
		});
	}

	/**
	 * 气泡被拖动消除后的回调
	 */
	public static interface OnDragCompeteListener {
		public void onDrag();
	}

	/**
	 * 盖在窗口上的一层，画被拖动的气泡、粘连和爆炸
	 */
	private class DropCover extends View {
		private final View mTarget;
		private final OnDragCompeteListener mListener;
		private final ViewGroup mDecorView;
		private final Bitmap mBitmap;
		private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final int[] mDecorLocation = new int[2];
		/** 气泡原来的中心(盖层坐标) */
		private final float mOriginX, mOriginY;
		private final float mRadius;
		/** 手指位置(盖层坐标) */
		private float mX, mY;
		/** 是否已拖出最大距离(粘连断开) */
		private boolean isBroken = false;
		/** 爆炸进度，-1表示未爆炸 */
		private float mExplosion = -1;

		DropCover(Context context, View target, OnDragCompeteListener listener) {
			super(context);
			mTarget = target;
			mListener = listener;
			mDecorView = (ViewGroup) mActivity.getWindow().getDecorView();
			mDecorView.getLocationOnScreen(mDecorLocation);
			int[] location = new int[2];
			target.getLocationOnScreen(location);
			mOriginX = location[0] - mDecorLocation[0] + target.getWidth() / 2f;
			mOriginY = location[1] - mDecorLocation[1] + target.getHeight() / 2f;
			mRadius = Math.min(target.getWidth(), target.getHeight()) / 2f;
			// 气泡的影像
			mBitmap = Bitmap.createBitmap(target.getWidth(), target.getHeight(), Bitmap.Config.ARGB_8888);
			target.draw(new Canvas(mBitmap));
			mPaint.setColor(0xFFFF3B30);
			mDecorView.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			target.setVisibility(View.INVISIBLE);
		}

		void update(float rawX, float rawY) {
			mX = rawX - mDecorLocation[0];
			mY = rawY - mDecorLocation[1];
			if (distance() > mMaxDragDistance) {
				isBroken = true;
			}
			invalidate();
		}

		/**
		 * 松手：超出最大距离就爆炸消除，否则弹回
		 */
		void finish() {
			if (distance() > mMaxDragDistance) {
				ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
				animator.setDuration(mExplosionTime);
				animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
					@Override
					public void onAnimationUpdate(ValueAnimator animation) {
						mExplosion = (Float) animation.getAnimatedValue();
						invalidate();
					}
				});
				animator.addListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						remove();
						if (mListener != null) {
							mListener.onDrag();
						}
					}
				});
				mExplosion = 0f;
				animator.start();
			} else {
				remove();
			}
		}

		private void remove() {
			mDecorView.removeView(this);
			mTarget.setVisibility(View.VISIBLE);
		}

		private float distance() {
			return (float) Math.hypot(mX - mOriginX, mY - mOriginY);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			if (mExplosion >= 0) {
				// 爆炸：一圈小点向外散开并变淡
				mPaint.setAlpha(Math.round(255 * (1 - mExplosion)));
				float spread = mRadius * (1 + 2 * mExplosion);
				for (int i = 0; i < 8; i++) {
					double angle = Math.PI * i / 4;
					canvas.drawCircle(mX + (float) Math.cos(angle) * spread, mY + (float) Math.sin(angle) * spread,
							mRadius / 3 * (1 - mExplosion), mPaint);
				}
				return;
			}
			if (!isBroken) {
				// 粘连：原处的圆随距离变小，用同宽的线连到手指
				float scale = 1 - distance() / mMaxDragDistance;
				float radius = Math.max(mRadius / 4, mRadius * scale);
				mPaint.setAlpha(255);
				canvas.drawCircle(mOriginX, mOriginY, radius, mPaint);
				mPaint.setStrokeWidth(radius * 2);
				canvas.drawLine(mOriginX, mOriginY, mX, mY, mPaint);
			}
			canvas.drawBitmap(mBitmap, mX - mBitmap.getWidth() / 2f, mY - mBitmap.getHeight() / 2f, null);
		}
	}
}
