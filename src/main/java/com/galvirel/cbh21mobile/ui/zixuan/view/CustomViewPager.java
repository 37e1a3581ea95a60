/*
 * A ViewPager whose page swiping can be turned off at runtime; both touch hooks check one flag
 * before using the normal pager handling.
 */
package com.galvirel.cbh21mobile.ui.zixuan.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * 个股详情的ViewPager，图表拖动十字线时可以关闭左右滑动翻页
 */
public class CustomViewPager extends ViewPager {

	private boolean isCanScroll = true;

	public CustomViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * false 时不拦截、不处理滑动，触摸事件留给子View（图表）
	 */
	public void setCanScroll(boolean isCanScroll) {
		this.isCanScroll = isCanScroll;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// When the flag is false, super is skipped, so the pager neither intercepts nor consumes
		// the gesture, and children such as a chart receive it.
		return isCanScroll && super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return isCanScroll && super.onTouchEvent(ev);
	}
}
