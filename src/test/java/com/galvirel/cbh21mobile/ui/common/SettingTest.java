/*
 * Covers the settings screen opened through SettingScreens.settings. Each action is checked
 * against the common_sp preferences, the push library's enabled flag, files on disk, toasts and
 * alert dialogs. The version tests first dismiss the prompt left by the start's own check. They
 * then use waitForDialogAfter to tell each new alert from the previous one, since
 * ShadowAlertDialog reports only the latest. The font test chains settings, the typeface screen
 * and an article opened from the main screen's news flash. It then looks for the chosen stylesheet
 * in the HTML the article loads.
 */
package com.galvirel.cbh21mobile.ui.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.baidu.android.pushservice.PushManager;
import com.galvirel.cbh21mobile.AppStart;
import com.galvirel.cbh21mobile.AppTestRunner;
import com.galvirel.cbh21mobile.CBH21Application;
import com.galvirel.cbh21mobile.R;
import com.galvirel.cbh21mobile.TabHostShadow;
import com.galvirel.cbh21mobile.Waits;
import com.galvirel.cbh21mobile.util.SharedPreferencesUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.Callable;

import stubserver.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings screen (user menu → 设置): its hub, push, font size, cache and the manual update check. */
@RunWith(AppTestRunner.class)
@Config(shadows = TabHostShadow.class)
public class SettingTest {

    /**
     * The tests write and read the common_sp file directly, using the keys the app's settings are
     * checked against.
     */
    private final SharedPreferencesUtil common = new SharedPreferencesUtil(CBH21Application.getInstance(), "common_sp");

    @Before
    public void clearLog() {
        ApiServer.LOG.clear();
    }

    @Test
    public void hubShowsTheSettingsInTheAppFont() throws Exception {
        // Written before the screen opens, so the hub's size label must show the stored value 2.
        common.putInt("PREFERENCE_FONT_SIZE", 2);
        SettingActivity settings = SettingScreens.settings();
        String texts = AppStart.texts(settings.getWindow().getDecorView());
        // texts joins the visible texts with newlines, so "字号大小\n大\n" checks that the value
        // follows its label directly.
        assertTrue(texts, texts.contains("设置\n") && texts.contains("消息推送") && texts.contains("字号大小\n大\n")
                && texts.contains("版本\n2.1.1\n") && texts.contains("关于"));
        SettingScreens.hasAppFont(settings, R.id.tv_text_assist_2);
        // The title back button finishes the settings screen.
        settings.findViewById(R.id.title_back).performClick();
        assertTrue(settings.isFinishing());
    }

    @Test
    public void pushIsStoppedAndStartedAndTheNextStartKeepsItOff() throws Exception {
        SettingActivity settings = SettingScreens.settings();
        // Push must already be on after the start, or the toggles below would prove nothing.
        assertTrue("the start turned push on", PushManager.isPushEnabled(settings));
        View push = settings.findViewById(R.id.sb_setPush);
        // Each click flips both the library's flag and SETTING_PUSH in common_sp.
        push.performClick();
        assertFalse(PushManager.isPushEnabled(settings));
        // Each default is the opposite of the expected value, so a missing key fails the assertion
        // instead of passing it.
        assertFalse(common.getBoolean("SETTING_PUSH", true));
        push.performClick();
        assertTrue(PushManager.isPushEnabled(settings));
        assertTrue(common.getBoolean("SETTING_PUSH", false));

        // Push is turned off once more before a new LaunchActivity is created.
        push.performClick();
        Robolectric.buildActivity(LaunchActivity.class).create();
        // The new start reads the stored off setting and leaves push off.
        assertFalse("a start with push off leaves it off", PushManager.isPushEnabled(settings));
    }

    @Test
    public void fontSizeIsChosenAndSeenInTheArticles() throws Exception {
        MainActivity main = AppStart.main();
        SettingActivity settings = SettingScreens.settings(main);
        // iv1 visible marks size 1 as the current choice; the test never writes the font size key.
        Activity typeface = SettingScreens.open(settings, R.id.rl_typefaceSize);
        assertEquals(View.VISIBLE, typeface.findViewById(R.id.setting_typeface_iv1).getVisibility());
        SettingScreens.hasAppFont(typeface, R.id.title_text);
        // Picking layout0 moves the mark from iv1 to iv0 at once.
        typeface.findViewById(R.id.setting_typeface_layout0).performClick();
        assertEquals(View.VISIBLE, typeface.findViewById(R.id.setting_typeface_iv0).getVisibility());
        assertEquals(View.GONE, typeface.findViewById(R.id.setting_typeface_iv1).getVisibility());
        // The choice is saved on leaving: size 0, plus the changed flag set to true.
        typeface.onBackPressed();
        assertTrue(typeface.isFinishing());
        // The default of 1 differs from the expected 0, so a key that was never written fails.
        assertEquals(0, common.getInt("PREFERENCE_FONT_SIZE", 1));
        assertTrue(common.getBoolean("PREFERENCE_FONT_SIZE_CHANGED", false));
        // The system hands the result back to the settings, which asked for it with code 100.
        shadowOf(settings).receiveResult(typeface.getIntent(), Activity.RESULT_CANCELED, null);
        // Once the result is delivered, the hub's size label shows the text for size 0.
        assertEquals("小", ((TextView) settings.findViewById(R.id.tv_text_assist_2)).getText().toString());

        // An article opened from the news flash uses the small style.
        final ViewFlipper flash = (ViewFlipper) main.findViewById(R.id.viewflip);
        // The news flash fills asynchronously, so the test waits for a first child before tapping
        // it.
        Waits.until("the news flash", new Callable<Boolean>() {
            public Boolean call() {
                return flash.getChildCount() > 0;
            }
        });
        flash.getChildAt(0).performClick();
        final WebView page = (WebView) AppStart.next(main).findViewById(R.id.news_detail_webView);
        // The article arrives through loadDataWithBaseURL, which is polled until the shadow has
        // recorded a call.
        Waits.until("the article", new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(page).getLastLoadDataWithBaseURL() != null;
            }
        });
        String html = shadowOf(page).getLastLoadDataWithBaseURL().data;
        // The small stylesheet under the white folder shows that size 0 reached the article page.
        assertTrue(html, html.contains("file:///android_asset/css/white/warticle_s.css"));
    }

    @Test
    public void clearingTheCacheEmptiesTheCacheFolders() throws Exception {
        final SettingActivity settings = SettingScreens.settings();
        // One file each in the internal cache, the external cache and the package folder under
        // external files.
        final File[] files = {
                new File(settings.getCacheDir(), "volley/0123"),
                new File(settings.getExternalCacheDir(), "img/1.png"),
                new File(settings.getExternalFilesDir(settings.getPackageName()), "pics/2.png")};
        for (File f : files) {
            f.getParentFile().mkdirs();
            // createNewFile returning true means each file is new, so its later absence comes from
            // the clear.
            assertTrue(f.createNewFile());
        }
        settings.findViewById(R.id.rl_cleanupCache).performClick();
        // Tapping the entry only asks first; nothing is deleted until the dialog is confirmed.
        assertEquals(settings.getString(R.string.confirm_clear_cache), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        SettingScreens.confirm();
        // The toast is checked right after confirming, while the folders are only polled for
        // afterwards.
        assertEquals("清理完成", ShadowToast.getTextOfLatestToast());
        Waits.until("the cache folders to be emptied", new Callable<Boolean>() {
            public Boolean call() {
                return !files[0].exists() && !files[1].exists() && !files[2].exists();
            }
        });
    }

    @Test
    public void clearingTheCacheWithoutStorageLeavesIt() throws Exception {
        SettingActivity settings = SettingScreens.settings();
        File cached = new File(settings.getCacheDir(), "volley/0123");
        cached.getParentFile().mkdirs();
        assertTrue(cached.createNewFile());
        // With external storage marked as removed, the clear stops at the storage check.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        settings.findViewById(R.id.rl_cleanupCache).performClick();
        SettingScreens.confirm();
        assertEquals("未检测到SD卡", ShadowToast.getTextOfLatestToast());
        // Even the file in the internal cache dir survives, so nothing at all is cleared in this
        // case.
        assertTrue(cached.exists());
    }

    @Test
    public void versionCheckFindsTheNewVersionAndDownloadsIt() throws Exception {
        final CBH21Application app = CBH21Application.getInstance();
        SettingActivity settings = SettingScreens.settings();
        // The start's own check asks first; its prompt is put aside.
        Dialog startPrompt = waitForDialogAfter(null);
        startPrompt.dismiss();

        settings.findViewById(R.id.rl_version).performClick();
        // Waiting for a dialog other than startPrompt keeps the start's prompt from being mistaken
        // for the answer to this tap.
        AlertDialog prompt = waitForDialogAfter(startPrompt);
        String message = shadowOf(prompt).getMessage().toString();
        assertTrue(message, message.startsWith("发现新版本：2.2.0\n更新内容：\n新增直播频道"));
        String params = SettingScreens.request("update");
        // The update request carries the installed version, 2.1.1.
        assertTrue(params, params.contains("version=2.1.1"));

        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Accepting the prompt sets versionUpdateStatus to 2 while the download is pending.
        assertEquals(2, app.versionUpdateStatus);
        settings.findViewById(R.id.rl_version).performClick();
        // While that status holds, a new tap shows a busy message instead of checking again.
        assertEquals("版本正在更新中，请稍后", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        SettingScreens.answer(DialogInterface.BUTTON_NEGATIVE);
        final File apk = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "cbh21-2.2.0.apk");
        // The download only runs once started services are run; the test then waits for status 0
        // and a non-empty apk.
        AppStart.runStartedServices();
        Waits.until("the new version downloaded", new Callable<Boolean>() {
            public Boolean call() {
                return app.versionUpdateStatus == 0 && apk.length() > 0;
            }
        });
    }

    @Test
    public void versionCheckOfflineOrOnTheNewestVersionDownloadsNothing() throws Exception {
        SettingActivity settings = SettingScreens.settings();
        waitForDialogAfter(null).dismiss();
        ConnectivityManager cm = (ConnectivityManager) settings.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // A null active network makes the app treat the phone as offline; the saved info is
        // restored afterwards.
        shadowOf(cm).setActiveNetworkInfo(null);
        settings.findViewById(R.id.rl_version).performClick();
        assertEquals("请检查网络设置。", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        SettingScreens.answer(DialogInterface.BUTTON_NEGATIVE);

        // The phone now runs the newest version.
        shadowOf(cm).setActiveNetworkInfo(online);
        // Raising the installed versionName to 2.2.0 makes the check answer that no update is
        // needed.
        shadowOf(settings.getPackageManager()).getInternalMutablePackageInfo(settings.getPackageName()).versionName = "2.2.0";
        settings.findViewById(R.id.rl_version).performClick();
        // The latest alert right after the tap becomes the baseline, so the wait returns only a
        // newer alert, the check's answer.
        Dialog asked = ShadowAlertDialog.getLatestAlertDialog();
        AlertDialog answer = waitForDialogAfter(asked);
        assertEquals("当前已经是最新版本，无需升级。", shadowOf(answer).getMessage().toString());
        assertTrue(SettingScreens.request("update").contains("version=2.2.0"));
        SettingScreens.answer(DialogInterface.BUTTON_NEGATIVE);
        // Answering the up-to-date message leaves versionUpdateStatus at 0.
        assertEquals(0, CBH21Application.getInstance().versionUpdateStatus);
    }

    @Test
    public void aVersionPromptLeftWithTheBackKeyLetsTheNextTapCheckAgain() throws Exception {
        SettingActivity settings = SettingScreens.settings();
        Dialog startPrompt = waitForDialogAfter(null);
        startPrompt.dismiss();
        settings.findViewById(R.id.rl_version).performClick();
        AlertDialog prompt = waitForDialogAfter(startPrompt);
        // cancel takes the same path as the back key, which is different from dismiss.
        prompt.cancel(); // the back key
        shadowOf(Looper.getMainLooper()).idle();
        settings.findViewById(R.id.rl_version).performClick();
        // The second tap must give a fresh prompt, different from the cancelled one, with the same
        // new version.
        String message = shadowOf(waitForDialogAfter(prompt)).getMessage().toString();
        assertTrue(message, message.startsWith("发现新版本：2.2.0"));
    }

    /** The alert dialog shown after the given one, once it shows. */
    private static AlertDialog waitForDialogAfter(final Dialog previous) throws Exception {
        // A match must be a showing alert different from previous; with a null previous, any
        // showing alert counts.
        Waits.until("a dialog", new Callable<Boolean>() {
            public Boolean call() {
                AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
                return d != null && d != previous && d.isShowing();
            }
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }
}
