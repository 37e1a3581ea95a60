/*
 * Counts shown push notifications per logged-in user by incrementing "cache_count" in a
 * preferences file named from the user id plus "cache_push_news".
 */
package com.galvirel.cbh21mobile.ui.xinwen.messagepush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.galvirel.cbh21mobile.CBH21Application;
import com.galvirel.cbh21mobile.util.MyUtil;
import com.galvirel.cbh21mobile.util.SharedPreferencesUtil;

public class MessagePushNotificationReceiver extends BroadcastReceiver{
	public static final String TAG = "MessagePushNotificationReceiver-->";
	@Override
	public void onReceive(Context context, Intent intent) {
	       if("com.baidu.android.pushservice.action.notification.SHOW".equals(intent.getAction())){
	    	   try {
				if (CBH21Application.getInstance().getUserInfo() != null) {
					SharedPreferencesUtil sp = new SharedPreferencesUtil(context,
							CBH21Application.getInstance().getUserInfo().userId + "cache_push_news");
					// A missing count reads as 0, so the first notification stores 1; nothing is
					// counted when no user is logged in.
					sp.putInt("cache_count", sp.getInt("cache_count", 0) + 1);
				}
			} catch (Exception e) {
				// Failures are only written to the log, and the count is left unchanged.
				MyUtil.writeLog(TAG + e.toString());
			}
	       }
	}
}
