/*
 * Contract for a touch consumer that reports scaling state and forwards gestures to one listener.
 */
package com.galvirel.cbh21mobile.ui.tupian.imagepager.gesture;

import android.view.MotionEvent;

public interface GestureDetector {

	public boolean isScaling();

	public boolean onTouchEvent(MotionEvent ev);

	public void setOnGestureListener(OnGestureListener listener);
}
