// Stand-in for ShareSDK's resource-by-name helper (not served by any registry): looks a resource
// up in the app's package by name (as given, then lower-cased, as ShareSDK does); 0 when absent.
package cn.sharesdk.framework.utils;

import android.content.Context;

public class R {

	public static int getStringRes(Context context, String name) {
		return getResId(context, "string", name);
	}

	public static int getBitmapRes(Context context, String name) {
		return getResId(context, "drawable", name);
	}

	private static int getResId(Context context, String type, String name) {
		if (context == null || name == null) {
			return 0;
		}
		String pkg = context.getPackageName();
		int resId = context.getResources().getIdentifier(name, type, pkg);
		if (resId <= 0) {
			resId = context.getResources().getIdentifier(name.toLowerCase(), type, pkg);
		}
		return resId;
	}
}
