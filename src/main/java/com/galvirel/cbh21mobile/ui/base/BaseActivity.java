package com.galvirel.cbh21mobile.ui.base;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.baidu.mobstat.StatService;
import com.galvirel.cbh21mobile.CBH21Application;
import com.galvirel.cbh21mobile.ui.im.service.XMPPService;
import com.galvirel.cbh21mobile.util.FontManager;
import com.galvirel.cbh21mobile.util.ThemeUtil;

/**
 * Base for plain screens, the Activity twin of BaseFragmentActivity: day or night theme, analytics
 * session, window without a title, font refresh and XMPP pause and resume notices.
 */
public class BaseActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// 日间/夜间主题（用户菜单切换 preferences_theme），须在界面创建之前设置
		setTheme(ThemeUtil.getAppTheme(this));
		super.onCreate(savedInstanceState);
		// 5 * 60 = 300, taken as seconds, so a session lasts five minutes.
		StatService.setSessionTimeOut(5 * 60);
		// Subclasses set their content after super.onCreate, so the feature request comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
		// The static handler may be null, and then the pause notice is skipped. onResume follows
		// the same rule.
		if (XMPPService.mActivityHandler != null) {
			XMPPService.mActivityHandler.activityOnPause();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		StatService.onResume(this);
		View rootView = getWindow().getDecorView();
		Typeface typeface = CBH21Application.getInstance().getTypeface();
		// The decor view tag holds the typeface last applied, so the walk runs only after a change.
		if (rootView != null && rootView.getTag() != typeface) {
			FontManager.changeFonts(rootView, typeface);
			rootView.setTag(typeface);
		}
		if (XMPPService.mActivityHandler != null) {
			XMPPService.mActivityHandler.activityOnResume();
		}
	}
}
