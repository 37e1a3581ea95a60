/*
 * A LinearLayout that takes every move event away from its children. DOWN and UP still reach them,
 * but the first MOVE makes the layout intercept. Its children then receive ACTION_CANCEL, and the
 * rest of the gesture goes to this layout's own onTouchEvent and any OnTouchListener set on it.
 */
package com.galvirel.cbh21mobile.ui.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

public class InterceptScrollContainer2 extends LinearLayout{
	public InterceptScrollContainer2(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public InterceptScrollContainer2(Context context) {
		super(context);
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		int action = ev.getAction();
		if (action == MotionEvent.ACTION_MOVE) {
			return true;
		}
		return super.onInterceptTouchEvent(ev);
	}
	
	@Override 
	public boolean onTouchEvent(MotionEvent event)
	{
		return super.onTouchEvent(event);
		
	}

	@Override
	public void setOnTouchListener(View.OnTouchListener onTouchListener) {
		super.setOnTouchListener(onTouchListener);
	}
	
}
