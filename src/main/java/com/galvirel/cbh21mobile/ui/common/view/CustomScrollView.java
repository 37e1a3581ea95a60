/*
 * Extends ScrollView and decides per gesture whether to take touches from its children. Every
 * constructor turns off the fading edge, overscroll effect and vertical scrollbar, and makes the
 * background transparent. Interception requires both ScrollView's own decision and the gesture
 * detector's verdict, so a mostly horizontal drag stays with the child view.
 */
package com.galvirel.cbh21mobile.ui.common.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * 自定义ScrollView，仅在纵向滑动时拦截触摸事件
 * 
 */
public class CustomScrollView extends ScrollView {

    @SuppressLint("NewApi")
	public CustomScrollView(Context context) {
        super(context);
        setFadingEdgeLength(0);
        setBackgroundColor(Color.TRANSPARENT);
        setOverScrollMode(OVER_SCROLL_NEVER);
        setVerticalScrollBarEnabled(false);
    }

    @SuppressLint("NewApi")
	public CustomScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setFadingEdgeLength(0);
        setBackgroundColor(Color.TRANSPARENT);

        setOverScrollMode(OVER_SCROLL_NEVER);
        setVerticalScrollBarEnabled(false);
    }

    @SuppressLint("NewApi")
	public CustomScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setFadingEdgeLength(0);
        setBackgroundColor(Color.TRANSPARENT);

        setOverScrollMode(OVER_SCROLL_NEVER);
        setVerticalScrollBarEnabled(false);
    }

    // 手势识别器，用于判断当前滑动是否以纵向为主
    private GestureDetector mGestureDetector = new GestureDetector(new VScrollDetector());

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The detector is fed every intercepted event so it can follow the whole gesture. It
        // returns true only from onScroll when vertical movement dominates. For example, dx=10 and
        // dy=4 give false, so the scroll view does not intercept.
        boolean flag = mGestureDetector.onTouchEvent(ev);
        return super.onInterceptTouchEvent(ev) && flag;
    }

    class VScrollDetector extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return Math.abs(distanceY) > Math.abs(distanceX);
        }
    }
}
