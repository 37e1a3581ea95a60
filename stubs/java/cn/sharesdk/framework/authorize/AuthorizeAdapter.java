// Stand-in for ShareSDK's AuthorizeAdapter (not served by any registry): the hook that lets an app
// adjust ShareSDK's authorisation page. That page (web sign-in) is not rebuilt, so nothing creates
// or calls an adapter; only the members the app's subclass uses are here.
package cn.sharesdk.framework.authorize;

import cn.sharesdk.framework.TitleLayout;

public class AuthorizeAdapter {

	/** 授权页创建时调用，子类在这里修改授权页 */
	public void onCreate() {
	}

	/** 隐藏授权页底部的 ShareSDK 标志；没有授权页，也就没有标志 */
	public void hideShareSDKLogo() {
	}

	/** 授权页的标题栏；授权页不重建，所以没有 */
	public TitleLayout getTitleLayout() {
		return null;
	}
}
