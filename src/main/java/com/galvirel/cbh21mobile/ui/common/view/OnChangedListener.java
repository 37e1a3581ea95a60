/*
 * Single-method callback that is handed the new boolean check state.
 */
package com.galvirel.cbh21mobile.ui.common.view;

/**
 * 自定义开关监听类
 */
public interface OnChangedListener {
	void onChanged(boolean checkState);
}
