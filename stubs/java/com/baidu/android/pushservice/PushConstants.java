// Stand-in for the Baidu push SDK (not served by any registry): the constant the app passes to
// PushManager.startWork.
package com.baidu.android.pushservice;

public class PushConstants {

	/** 以 api key 方式登录推送服务 */
	public static final int LOGIN_TYPE_API_KEY = 0;
}
