/*
 * On each resume, applies the application's current typeface to the whole window. The decor view's
 * tag is used to skip this when that same Typeface object was already applied.
 */
package com.galvirel.cbh21mobile.ui.base;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.View;

import com.galvirel.cbh21mobile.CBH21Application;
import com.galvirel.cbh21mobile.util.FontManager;

public class FontChangeActivity extends Activity {

	@Override
	protected void onResume() {
		super.onResume();
		View rootView = getWindow().getDecorView();
		Typeface typeface = CBH21Application.getInstance().getTypeface();
		if (rootView != null && rootView.getTag() != typeface) {
			FontManager.changeFonts(rootView, typeface);
			rootView.setTag(typeface);
		}
	}
}
