/*
 * Wraps overridePendingTransition with two fixed animation pairs: a forward one where the new
 * screen enters from the right, and a back one. Call it right after startActivity or finish.
 */
package com.galvirel.cbh21mobile.ui.common.view;

import android.app.Activity;

import com.galvirel.cbh21mobile.R;

/**
 * Activity的动画移入移出动画类
 *
 */
public class ActivityAnimator {
	/**
	 * 从右侧移入，从左侧移出
	 */
	public void slideLeftRightAnimation(Activity globelActivity){
		globelActivity.overridePendingTransition(R.anim.push_right_in,
				R.anim.push_left_out);
	}
	
	/**
	 * 从左侧移入，从右侧移出
	 */
	public void slideLeftRightBackAnimation(Activity globelActivity){
		globelActivity.overridePendingTransition(R.anim.push_left_in,
				R.anim.push_right_out);
	}
}
