/*
 * Adjusts the ShareSDK authorization page by hiding its logo and setting the title to 登录授权.
 */
package com.galvirel.cbh21mobile.ui.account.sharesdk;

import cn.sharesdk.framework.TitleLayout;
import cn.sharesdk.framework.authorize.AuthorizeAdapter;

public class MyAdapter extends AuthorizeAdapter {

	@Override
	public void onCreate() {
		hideShareSDKLogo();
		TitleLayout llTitle=getTitleLayout();
		llTitle.getTvTitle().setText("登录授权");
	}
	
}
