/*
 * Checks the web-page screens in three flows. First, an ad reached from a news article's ad bar is
 * loaded after an adDetail request and shared from its title menu. Second, the about page, opened
 * from settings without a network, offers a reload that works once the network returns. Third, a
 * page opened by a push notification click hands its URL to a browser from its menu, and its back
 * button returns to the main screen's news tab. Requests are checked through the server's request
 * log, and waits cover work that completes on later looper turns.
 */
package com.galvirel.cbh21mobile.ui.common;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.galvirel.cbh21mobile.AppStart;
import com.galvirel.cbh21mobile.AppTestRunner;
import com.galvirel.cbh21mobile.CBH21Application;
import com.galvirel.cbh21mobile.R;
import com.galvirel.cbh21mobile.TabHostShadow;
import com.galvirel.cbh21mobile.Waits;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Callable;

import stubserver.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The web pages: an ad opened from an article's ad bar (detail, share), the about page, a push's page (its browser action). */
@RunWith(AppTestRunner.class)
@Config(shadows = TabHostShadow.class)
public class AboutAdvTest {

    @Before
    public void clearLog() {
        // Emptied before each test so lookups in the request log see only this test's requests.
        ApiServer.LOG.clear();
    }

    @Test
    public void anAdFromAnArticleIsLoadedFromItsDetailAndShared() throws Exception {
        MainActivity main = AppStart.main();
        final ViewFlipper flash = (ViewFlipper) main.findViewById(R.id.viewflip);
        // The flash items arrive after a network reply, so the first one is awaited before it is
        // tapped.
        Waits.until("the news flash", new Callable<Boolean>() {
            public Boolean call() {
                return flash.getChildCount() > 0;
            }
        });
        flash.getChildAt(0).performClick();
        final Activity article = AppStart.next(main);
        Waits.until("the article's ad bar", new Callable<Boolean>() {
            public Boolean call() {
                return article.findViewById(R.id.news_adv_layout).getVisibility() == View.VISIBLE;
            }
        });
        // Tapping the ad image opens the ad screen; its adDetail request must carry adId=302 and
        // type=5.
        Activity ad = SettingScreens.open(article, R.id.news_adv_iv);
        String params = SettingScreens.request("adDetail");
        assertTrue(params, params.contains("adId=302") && params.contains("type=5"));
        final WebView web = (WebView) ad.findViewById(R.id.adv_web);
        // The page loads on a later turn, so the test waits for the expected URL.
        Waits.until("the ad page to load", new Callable<Boolean>() {
            public Boolean call() {
                return "http://m.newsapp.example/ad/gushitong.html".equals(shadowOf(web).getLastLoadedUrl());
            }
        });
        assertEquals("21世纪财经", ((TextView) ad.findViewById(R.id.title_text)).getText().toString());
        SettingScreens.hasAppFont(ad, R.id.title_text);

        ad.findViewById(R.id.title_reply_text).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The title bar's right text opens a popup menu; idling lets it show before it is fetched.
        PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(pop.isShowing());
        pop.getContentView().findViewById(R.id.adv_pop_share).performClick();
        // Share starts the sharing UI's activity and closes the popup.
        assertEquals("cn.sharesdk.framework.ShareSDKUIShell", shadowOf(ad).getNextStartedActivity().getComponent().getClassName());
        assertFalse(pop.isShowing());
    }

    @Test
    public void theAboutPageOfflineOffersAReload() throws Exception {
        SettingActivity settings = SettingScreens.settings();
        ConnectivityManager cm = (ConnectivityManager) settings.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the same network can be restored later in this test.
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        Activity about = SettingScreens.open(settings, R.id.rl_about);
        WebView web = (WebView) about.findViewById(R.id.adv_web);
        View reload = about.findViewById(R.id.news_detail_reload_text);
        // With no network the page is never loaded and the reload text is shown in its place.
        assertEquals(View.VISIBLE, reload.getVisibility());
        assertNull(shadowOf(web).getLastLoadedUrl());
        reload.performClick();
        // A reload while still offline only shows the network-error toast.
        assertEquals(about.getString(R.string.network_exception), ShadowToast.getTextOfLatestToast());

        shadowOf(cm).setActiveNetworkInfo(online);
        reload.performClick();
        // Once online, the same reload loads the about page and then hides itself.
        assertEquals("http://m.portal.example/app3/app-about-w.html", shadowOf(web).getLastLoadedUrl());
        assertEquals(View.GONE, reload.getVisibility());
        SettingScreens.hasAppFont(about, R.id.title_text);
    }

    @Test
    public void aPushedPageGoesBackToTheMainScreen() throws Exception {
        MainActivity main = AppStart.main();
        main.findViewById(R.id.main_market_layout).performClick();
        CBH21Application app = CBH21Application.getInstance();
        // A notification-click broadcast addressed to this package; its custom content carries
        // type 8, a kId and a pushId.
        Intent click = new Intent("com.baidu.android.pushservice.action.notification.CLICK");
        click.setPackage(app.getPackageName());
        click.putExtra("notification_title", "浦发银行");
        click.putExtra("extra_extra_custom_content", "{\"type\":\"8\",\"kId\":\"600000\",\"kType\":\"1\",\"pushId\":\"41001\"}");
        app.sendBroadcast(click);
        shadowOf(Looper.getMainLooper()).idle();
        // The receiver responds by starting AboutActivity, which the test then builds from that
        // same intent.
        Intent pushed = shadowOf(app).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), pushed.getComponent().getClassName());
        Activity page = Robolectric.buildActivity(AboutActivity.class, pushed).setup().get();
        String url = shadowOf((WebView) page.findViewById(R.id.adv_web)).getLastLoadedUrl();
        // The page URL is built from the payload, with pushId passed on as articleId.
        assertTrue(url, url.contains("m=kNewsDetail") && url.contains("kId=600000") && url.contains("articleId=41001"));
        page.findViewById(R.id.title_reply_text).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.adv_pop_web).performClick();
        // The popup's web item opens the same URL through a VIEW intent.
        Intent browser = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(url, browser.getDataString());

        // Back both finishes the page and starts MainActivity.
        page.findViewById(R.id.title_back).performClick();
        assertTrue(page.isFinishing());
        Intent back = shadowOf(page).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        // The host's part: the manifest's launch mode decides whether the running main screen takes the intent.
        if (app.getPackageManager().getActivityInfo(back.getComponent(), 0).launchMode == ActivityInfo.LAUNCH_SINGLE_TASK) {
            ((Instrumentation) ReflectionHelpers.getField(main, "mInstrumentation")).callActivityOnNewIntent(main, back);
        } else {
            Robolectric.buildActivity(MainActivity.class, back).setup();
        }
        shadowOf(Looper.getMainLooper()).idle();
        // The main screen ends on the tab tagged xinwen, not on the market tab selected at the
        // start.
        assertEquals("xinwen", main.getTabHost().getCurrentTabTag());
    }
}
