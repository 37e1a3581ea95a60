/*
 * Turns height changes of this layout into keyboard show and hide events for one listener:
 * shrinking means shown, growing means hidden.
 */
package com.galvirel.cbh21mobile.ui.im.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * 监听软键盘显示和隐藏的布局：窗口随软键盘调整大小(adjustResize)时，布局变矮即键盘弹出，变高即键盘收起
 */
public class KeyboardLayout extends RelativeLayout {
	/**
	 * The three codes passed to the listener; INIT is sent on the first sizing, when the old
	 * height is 0.
	 */
	public static final int KEYBOARD_STATE_INIT = -1;
	public static final int KEYBOARD_STATE_HIDE = -2;
	public static final int KEYBOARD_STATE_SHOW = -3;

	private onKybdsChangeListener mListener;

	public interface onKybdsChangeListener {
		public void onKeyBoardStateChange(int state);
	}

	public KeyboardLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnkbdStateListener(onKybdsChangeListener listener) {
		mListener = listener;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (mListener == null) {
			return;
		}
		if (oldh == 0) {
			// 第一次布局
			mListener.onKeyBoardStateChange(KEYBOARD_STATE_INIT);
		} else if (h < oldh) {
			mListener.onKeyBoardStateChange(KEYBOARD_STATE_SHOW);
		} else if (h > oldh) {
			mListener.onKeyBoardStateChange(KEYBOARD_STATE_HIDE);
		}
	}
}
