/*
 * A WebView locked to vertical scrolling. The horizontal scrollbar is turned off when the view is
 * built, and each scrollTo call has its x forced to 0.
 */
package com.galvirel.cbh21mobile.ui.xinwen.view;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * 文章正文WebView：正文只纵向滚动，横向滑动留给页面的手势（左滑看跟贴、右滑返回）
 */
public class MyWebView extends WebView {

	public MyWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		setHorizontalScrollBarEnabled(false);
		// Inside-overlay scrollbars take no layout width, so the vertical bar draws over the
		// content.
		setScrollBarStyle(SCROLLBARS_INSIDE_OVERLAY);
	}

	@Override
	public void scrollTo(int x, int y) {
		// 横向位置固定为0，避免正文左右晃动
		super.scrollTo(0, y);
	}
}
