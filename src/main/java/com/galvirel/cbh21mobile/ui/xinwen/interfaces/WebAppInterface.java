/*
 * Exposes methods to JavaScript running in a WebView: redirect opens NewsDetailActivity from the
 * stored context, while nightMode and normalMode have empty bodies.
 */
package com.galvirel.cbh21mobile.ui.xinwen.interfaces;

import android.content.Context;
import android.content.Intent;
import android.webkit.JavascriptInterface;

import com.galvirel.cbh21mobile.ui.xinwen.NewsDetailActivity;

public class WebAppInterface {

	Context mContext;

	public WebAppInterface(Context c) {
		mContext = c;
	}

	@JavascriptInterface
	public void redirect() {
		Intent intent = new Intent();
		intent.setClass(mContext, NewsDetailActivity.class);
		// The intent carries no extras, so the detail screen starts without article data.
		mContext.startActivity(intent);
	}

	@JavascriptInterface
	public void nightMode() {

	}

	@JavascriptInterface
	public void normalMode() {

	}
}
