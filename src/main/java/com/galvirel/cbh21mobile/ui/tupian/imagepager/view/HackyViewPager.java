/*
 * Pager whose intercept check logs and swallows IllegalArgumentException.
 */
package com.galvirel.cbh21mobile.ui.tupian.imagepager.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.galvirel.cbh21mobile.util.Logger;

/**
 * 图片浏览用的ViewPager。图片缩放时多点触控会让ViewPager在onInterceptTouchEvent中抛出
 * IllegalArgumentException(pointerIndex out of range)，这里吞掉该异常，不拦截这次事件。
 */
public class HackyViewPager extends ViewPager {
	private static final String tag = "HackyViewPager-->";

	public HackyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		try {
			return super.onInterceptTouchEvent(ev);
		} catch (IllegalArgumentException e) {
			Logger.d(tag, "onInterceptTouchEvent: " + e.toString());
			// Returning false leaves this event to the child view, so the page is not swiped by
			// it.
			return false;
		}
	}
}
