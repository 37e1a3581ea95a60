// Stand-in for ShareSDK's ShareSDKUIShell (not served by any registry): the host Activity that a
// FakeActivity page runs in. Needs a manifest entry.
package cn.sharesdk.framework;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.HashMap;

public class ShareSDKUIShell extends Activity {

	private static final String EXTRA_KEY = "launch_time";
	/** 等待宿主启动的页面，按启动时间取 */
	private static final HashMap<String, FakeActivity> executors = new HashMap<String, FakeActivity>();

	static void show(Context context, FakeActivity page, Intent i) {
		String key = String.valueOf(System.nanoTime());
		synchronized (executors) {
			executors.put(key, page);
		}
		Intent intent = i == null ? new Intent() : new Intent(i);
		intent.setClass(context, ShareSDKUIShell.class);
		intent.putExtra(EXTRA_KEY, key);
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FakeActivity page;
		synchronized (executors) {
			page = executors.remove(getIntent().getStringExtra(EXTRA_KEY));
		}
		if (page == null) {
			finish();
			return;
		}
		page.setActivity(this);
		// Only onCreate reaches the page here, while ShareSDK's shell also forwards later
		// lifecycle calls such as onResume and onDestroy to it.
		page.onCreate();
	}
}
