/*
 * Base fragment that reports resume and pause to analytics and, on resume, applies the app
 * typeface to its own view, tagging that view to avoid repeats.
 */
package com.galvirel.cbh21mobile.ui.base;

import android.graphics.Typeface;
import android.support.v4.app.Fragment;
import android.view.View;

import com.baidu.mobstat.StatService;
import com.galvirel.cbh21mobile.CBH21Application;
import com.galvirel.cbh21mobile.util.FontManager;

public class FontFragment extends Fragment {

	@Override
	public void onResume() {
		super.onResume();
		StatService.onResume(this);
		// getView is null when the fragment has no view, and then the fonts are skipped.
		View rootView = getView();
		Typeface typeface = CBH21Application.getInstance().getTypeface();
		if (rootView != null && rootView.getTag() != typeface) {
			FontManager.changeFonts(rootView, typeface);
			rootView.setTag(typeface);
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		StatService.onPause(this);
	}
}
