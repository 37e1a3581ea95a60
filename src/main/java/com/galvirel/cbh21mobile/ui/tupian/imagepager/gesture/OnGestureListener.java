/*
 * Callbacks receiving drag offsets, fling start points with velocities, and scale factors around a
 * focus point.
 */
package com.galvirel.cbh21mobile.ui.tupian.imagepager.gesture;

public interface OnGestureListener {
	public void onDrag(float dx, float dy);

	public void onFling(float startX, float startY, float velocityX,
			float velocityY);

	public void onScale(float scaleFactor, float focusX, float focusY);
}
