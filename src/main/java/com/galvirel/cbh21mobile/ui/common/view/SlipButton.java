/*
 * Draws an on/off toggle as a rounded track with a white knob and turns touches into state
 * changes. A touch that moves farther than the touch slop becomes a drag, and the side it is
 * released on sets the state. Any other release counts as a click that flips the state. Only user
 * changes that actually alter the state reach the listener, through changeState.
 */
package com.galvirel.cbh21mobile.ui.common.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * 滑动开关：点击或左右拖动滑块切换开/关，用户改变状态时回调OnChangedListener；setChecked只改状态，不回调
 */
public class SlipButton extends View {

	private static final int COLOR_ON = 0xFF4CD964;
	private static final int COLOR_OFF = 0xFFCCCCCC;
	private static final int COLOR_SLIP = 0xFFFFFFFF;

	/** 当前是否打开 */
	private boolean isChecked = false;
	/** 是否正在拖动滑块 */
	private boolean isSlipping = false;
	/** 按下时的横坐标和当前横坐标 */
	private float downX, nowX;

	private OnChangedListener onChangedListener;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF rect = new RectF();
	private final int touchSlop;

	public SlipButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The distance in pixels a finger must move before a touch counts as a drag rather than a
		// tap.
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setChecked(boolean checked) {
		isChecked = checked;
		isSlipping = false;
		invalidate();
	}

	public void setOnChangedListener(OnChangedListener listener) {
		onChangedListener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float density = getResources().getDisplayMetrics().density;
		// The default size is 52 × 30 dp. resolveSize still honours exact or smaller limits from
		// the parent.
		setMeasuredDimension(resolveSize(Math.round(52 * density), widthMeasureSpec),
				resolveSize(Math.round(30 * density), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		final float width = getWidth(), height = getHeight();
		final float radius = height / 2;
		// At least 1 px, otherwise a fifteenth of the height. For example, height 60 gives a
		// border of 4 and a knob radius of 26.
		final float border = Math.max(1f, height / 15);
		// 滑块圆心的横坐标：拖动时跟着手指，否则在开或关的一端
		float slipX;
		if (isSlipping) {
			// The knob follows the finger but is clamped so the whole circle stays on the track.
			// For example, width 104, radius 30 and finger x 10 give 30.
			slipX = Math.max(radius, Math.min(width - radius, nowX));
		} else {
			slipX = isChecked ? width - radius : radius;
		}
		// 底色：滑块过了中线即显示打开的颜色
		paint.setColor(slipX >= width / 2 ? COLOR_ON : COLOR_OFF);
		rect.set(0, 0, width, height);
		canvas.drawRoundRect(rect, radius, radius, paint);
		// 滑块
		paint.setColor(COLOR_SLIP);
		canvas.drawCircle(slipX, radius, radius - border, paint);
	}

	@Override
	public boolean performClick() {
		changeState(!isChecked);
		return super.performClick();
	}

	/**
	 * 用户改变了状态时回调监听
	 */
	private void changeState(boolean checked) {
		boolean lastChecked = isChecked;
		isChecked = checked;
		invalidate();
		// The listener fires only on a real change, so dragging back to the starting side reports
		// nothing.
		if (lastChecked != isChecked && onChangedListener != null) {
			onChangedListener.onChanged(isChecked);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (!isEnabled()) {
				return false;
			}
			downX = nowX = event.getX();
			// Stops parents such as scroll views from taking over the horizontal drag.
			getParent().requestDisallowInterceptTouchEvent(true);
			break;
		case MotionEvent.ACTION_MOVE:
			nowX = event.getX();
			if (Math.abs(nowX - downX) > touchSlop) {
				isSlipping = true;
			}
			break;
		case MotionEvent.ACTION_UP:
			if (isSlipping) {
				// 拖动：松手时滑块在哪一半就是哪个状态
				isSlipping = false;
				// The raw release x decides the state, not the clamped knob. For example, width
				// 104 and release at 52 gives on.
				changeState(event.getX() >= getWidth() / 2);
			} else {
				// 点击：切换
				performClick();
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			// A cancelled gesture ends the drag without changing state, so the knob snaps back on
			// the redraw below.
			isSlipping = false;
			break;
		}
		invalidate();
		// Returning true keeps later events of the gesture coming. Only a DOWN on a disabled
		// button returns false, which drops the rest of that gesture.
		return true;
	}
}
