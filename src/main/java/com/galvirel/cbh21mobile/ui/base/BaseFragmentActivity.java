/*
 * Base for fragment-based screens. It removes the window title, reports pause and resume to Baidu
 * analytics, and tells XMPPService's activity handler about them. It also reapplies the app-wide
 * typeface on resume. Subclasses must provide showProgress and hideProgress.
 */
package com.galvirel.cbh21mobile.ui.base;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;

import com.baidu.mobstat.StatService;
import com.galvirel.cbh21mobile.CBH21Application;
import com.galvirel.cbh21mobile.ui.im.service.XMPPService;
import com.galvirel.cbh21mobile.ui.zixuan.OptionalSearchActivity;
import com.galvirel.cbh21mobile.util.FontManager;

public abstract class BaseFragmentActivity extends FragmentActivity  {


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 5 * 60 = 300 seconds, a five-minute analytics session timeout.
		StatService.setSessionTimeOut(5 * 60);
		// requestWindowFeature must run before any content is set, so subclasses need to call
		// super.onCreate before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}
	
	
	protected void searchClick(){
		Intent intent = new Intent(BaseFragmentActivity.this, OptionalSearchActivity.class);
		startActivity(intent);
	}
	
	
	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
		// The handler is a static that may not be set, so it is checked before each call.
		if(XMPPService.mActivityHandler != null){
			XMPPService.mActivityHandler.activityOnPause();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		StatService.onResume(this);
		View rootView = getWindow().getDecorView();
		Typeface typeface = CBH21Application.getInstance().getTypeface();
		// The decor view's tag holds the last Typeface applied. The view tree is walked again only
		// when the application returns a different Typeface object.
		if (rootView != null && rootView.getTag() != typeface) {
			FontManager.changeFonts(rootView, typeface);
			rootView.setTag(typeface);
		}
		if(XMPPService.mActivityHandler != null){
			XMPPService.mActivityHandler.activityOnResume();
		}
		
	}
	

	public abstract void showProgress();
	public abstract void hideProgress();
}
