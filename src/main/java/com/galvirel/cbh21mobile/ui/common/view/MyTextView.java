/*
 * A TextView that sets the application's shared typeface on itself when inflated from a layout.
 */
package com.galvirel.cbh21mobile.ui.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.galvirel.cbh21mobile.CBH21Application;

/**
 * 自带应用字体的TextView：用于后加进列表的视图(如列表底部的“加载更多”)，它们不经过页面的统一换字体
 */
public class MyTextView extends TextView {

	public MyTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		// Skipped in the layout editor, so the preview does not depend on the application
		// instance.
		if (!isInEditMode()) {
			setTypeface(CBH21Application.getInstance().getTypeface());
		}
	}
}
