/*
 * A horizontal scroll view that passes each of its scroll changes to every registered listener, so
 * other views can mirror its horizontal offset. Listeners only accumulate; none is ever removed.
 */
package com.galvirel.cbh21mobile.ui.common.view;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * 行情表格的表头横向滚动视图：滚动时通知注册的各行，让各行的横向滚动视图跟着滚到同一位置
 */
public class CHScrollView extends HorizontalScrollView {

	private List<OnScrollChangedListener> mListeners = new ArrayList<OnScrollChangedListener>();

	public CHScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * 注册一行的滚动监听(每行一个，都会收到表头的滚动)
	 */
	public void setOnScrollChangedListener(OnScrollChangedListener listener) {
		// Despite the setter name, this adds a listener. Null and an already-registered listener
		// are ignored, so each listener is called once per change.
		if (listener != null && !mListeners.contains(listener)) {
			mListeners.add(listener);
		}
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		// Listeners run after the view's own scroll handling, in the order they were registered.
		for (OnScrollChangedListener listener : mListeners) {
			listener.onScrollChanged(l, t, oldl, oldt);
		}
	}

	public static interface OnScrollChangedListener {
		public void onScrollChanged(int l, int t, int oldl, int oldt);
	}
}
