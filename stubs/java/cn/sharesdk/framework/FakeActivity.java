// Stand-in for ShareSDK's FakeActivity (not served by any registry): a page object that runs
// inside a host Activity (ShareSDKUIShell) instead of being an Activity itself.
package cn.sharesdk.framework;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class FakeActivity {

	protected Activity activity;

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	/** 宿主 Activity 创建后调用，子类在这里设置界面 */
	public void onCreate() {
	}

	public Context getContext() {
		return activity;
	}

	public void finish() {
		if (activity != null) {
			activity.finish();
		}
	}

	/** 在 ShareSDKUIShell 中打开这个页面，i 是可选的附加参数 */
	public void show(Context context, Intent i) {
		ShareSDKUIShell.show(context, this, i);
	}
}
