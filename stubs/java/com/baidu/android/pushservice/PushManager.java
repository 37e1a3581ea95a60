// Stand-in for the Baidu push SDK (not served by any registry): no push service and no network.
// It only records whether push was started or stopped, so isPushEnabled answers as the real one.
package com.baidu.android.pushservice;

import android.content.Context;

import java.util.List;

public class PushManager {

	/** startWork/resumeWork 后为 true，stopWork 后为 false */
	private static boolean sEnabled = false;

	public static void startWork(Context context, int loginType, String apiKey) {
		sEnabled = true;
	}

	public static void resumeWork(Context context) {
		sEnabled = true;
	}

	public static void stopWork(Context context) {
		sEnabled = false;
	}

	public static boolean isPushEnabled(Context context) {
		return sEnabled;
	}

	/** 标签在推送服务端保存；没有服务端，替身不保存 */
	public static void setTags(Context context, List<String> tags) {
	}

	public static void delTags(Context context, List<String> tags) {
	}
}
