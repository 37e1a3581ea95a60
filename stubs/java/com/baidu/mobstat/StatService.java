// Stand-in for the Baidu mobile statistics SDK (not served by any registry): page, session and
// event statistics are reported to no one, so every call does nothing the app could see.
package com.baidu.mobstat;

import android.content.Context;
import android.support.v4.app.Fragment;

public class StatService {

	public static void setSessionTimeOut(int seconds) {
	}

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}

	public static void onResume(Fragment fragment) {
	}

	public static void onPause(Fragment fragment) {
	}

	public static void onPageStart(Context context, String pageName) {
	}

	public static void onPageEnd(Context context, String pageName) {
	}

	public static void onEvent(Context context, String eventId, String label) {
	}

	public static void onEvent(Context context, String eventId, String label, int acc) {
	}

	public static void onEventStart(Context context, String eventId, String label) {
	}

	public static void onEventEnd(Context context, String eventId, String label) {
	}
}
