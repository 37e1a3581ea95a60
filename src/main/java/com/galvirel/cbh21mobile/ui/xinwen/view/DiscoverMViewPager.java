/*
 * Records where each touch starts and, once a move runs farther sideways than both the system
 * touch slop and its own vertical distance, asks its parents not to intercept the rest of that
 * gesture. It claims the gesture only when the adapter has two or more pages, and every event
 * still goes on to ViewPager's normal handling.
 */
package com.galvirel.cbh21mobile.ui.xinwen.view;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * 嵌在列表头部、外层还有频道ViewPager的横向分页控件：手指横向滑动且还能翻页时由自己处理，
 * 不让列表和外层ViewPager抢走事件；纵向滑动仍交给列表。页面切换监听沿用ViewPager的OnPageChangeListener。
 */
public class DiscoverMViewPager extends ViewPager {

	private float mDownX;
	private float mDownY;
	private int mTouchSlop;

	public DiscoverMViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Scaled slop in pixels; e.g. with slop 24, a move of dx 30 and dy 10 keeps the gesture
		// here, while dx 20 does not.
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			mDownY = ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			float dx = Math.abs(ev.getX() - mDownX);
			float dy = Math.abs(ev.getY() - mDownY);
			PagerAdapter adapter = getAdapter();
			// 横向为主且有多页时才留住事件，只有一页时横滑交给外层切换频道
			if (dx > mTouchSlop && dx > dy && adapter != null && adapter.getCount() > 1
					&& getParent() != null) {
				// Android clears this request at the next down event, so each new gesture starts
				// out interceptable again.
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			break;
		}
		// Always passes the event on, so paging and clicks inside the pager still work whether or
		// not the parents were blocked.
		return super.dispatchTouchEvent(ev);
	}
}
