// Stand-in for the Baidu Frontia SDK (not served by any registry): the application base class the
// app extends. Frontia's own set-up (cloud services) is not rebuilt.
package com.baidu.frontia;

import android.app.Application;
import android.content.Context;

public class FrontiaApplication extends Application {

	/**
	 * Frontia 初始化；替身没有云服务要连接，所以什么也不做。
	 */
	public static void initFrontiaApplication(Context context) {
	}
}
