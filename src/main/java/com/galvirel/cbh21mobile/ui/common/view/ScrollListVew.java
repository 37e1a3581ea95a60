/*
 * A ListView that hands the rest of a touch gesture to an attached HorizontalScrollView once the
 * gesture turns mainly horizontal. Callers supply the scroll view with setHSView and the width of
 * a fixed left area with setFirstWidth. The isIn flag keeps forwarding every later event of that
 * gesture, whatever its direction, until the next DOWN resets it.
 */
package com.galvirel.cbh21mobile.ui.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;
import android.widget.ListView;

/**
 * 自定义listview，用来在左右滑动时，和listview上下滚动的冲突进行处理
 * 若为水平方向，将触摸事件传给HorizontalScrollView处理。
 * 垂直方向，则交给ListView自身处理。
 * */
public class ScrollListVew extends ListView{
	private HorizontalScrollView mHScrollView;
	private boolean isIn = false;
	private int mFirstWidth = 0;

	private GestureDetector mDetector = new GestureDetector(new MyOnGestureListener());

	public ScrollListVew(Context context) {
		super(context);
	}

	public ScrollListVew(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void setHSView(HorizontalScrollView hScrollView){
		mHScrollView = hScrollView;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean isRange = false;
		boolean isHonTouch = false;
		// Touches left of mFirstWidth count as the fixed column. For example, x=50 with a width of
		// 120 is outside the range, so that DOWN is not sent to the scroll view. With the default
		// width 0, almost every touch is in range.
		if(ev.getX()>mFirstWidth){
			isRange = true;
		}else{
			isRange = false;
		}
		if(ev.getAction() == MotionEvent.ACTION_DOWN){
			isIn = false;
			if(isRange){
				if(mHScrollView!=null){
					// The scroll view also receives the DOWN event, so it has a starting point if
					// the gesture later turns horizontal.
					mHScrollView.onTouchEvent(ev);
				}
			}
		}
		isHonTouch = mDetector.onTouchEvent(ev);
		if((isHonTouch) && (mHScrollView != null) 
				&& (ev.getAction() == MotionEvent.ACTION_MOVE)
				|| (isIn)){
			isIn = true;
			mHScrollView.onTouchEvent(ev);
			return true;
		}else{
			return super.onTouchEvent(ev);
		}
	}
	public void setFirstWidth(int fixedWidth) {
		System.out.println("fixedWidth-->"+fixedWidth);
		mFirstWidth = fixedWidth;
	}
	class MyOnGestureListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			// True when horizontal movement dominates, for example dx=12 and dy=5, which makes
			// onTouchEvent start forwarding on a MOVE.
			return Math.abs(distanceY) < Math.abs(distanceX);
		}

	}
}
