/*
 * Checks the main screen after a start: tab switching and where the chat tab leads for each
 * account state, the stored unread dot, the update check's answers, the news-flash ticker, and
 * that nothing is asked offline. version rewrites the package's version name before AppStart.main,
 * which decides the update answer: 2.2.0 gets no dialog, the version the package already has is
 * offered 2.2.0, and 2.0.9 is told it is outdated. Dialogs and ticker items come from other
 * threads, so they are awaited with Waits.until.
 */
package com.galvirel.cbh21mobile.ui.common;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.galvirel.cbh21mobile.AppStart;
import com.galvirel.cbh21mobile.AppTestRunner;
import com.galvirel.cbh21mobile.CBH21Application;
import com.galvirel.cbh21mobile.R;
import com.galvirel.cbh21mobile.TabHostShadow;
import com.galvirel.cbh21mobile.Waits;
import com.galvirel.cbh21mobile.ui.account.LoginActivity;
import com.galvirel.cbh21mobile.ui.im.ContactsActivity;
import com.galvirel.cbh21mobile.ui.xinwen.NewsDetailActivity;
import com.galvirel.cbh21mobile.ui.xinwen.entity.NewsEntity;
import com.galvirel.cbh21mobile.ui.xinwen.view.ViewFlip;
import com.galvirel.cbh21mobile.util.SharedPreferencesUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 3 to 5 of the start: the main screen's tabs, the update check and the news-flash ticker. */
@RunWith(AppTestRunner.class)
@Config(shadows = TabHostShadow.class)
public class MainTest {

    /**
     * Edits the package info Robolectric returns for the app, so the app reads this name from its
     * package manager.
     */
    private static void version(String name) {
        CBH21Application app = CBH21Application.getInstance();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = name;
    }

    /**
     * Waits for the first alert dialog of the start and returns it.
     */
    private static AlertDialog updateDialog() throws Exception {
        Waits.until("the update answer", new Callable<Boolean>() {
            public Boolean call() {
                return ShadowAlertDialog.getLatestAlertDialog() != null;
            }
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * News is the first tab, the market button moves both the selection and the orange label, and
     * chat leads to log-in, the phone check or contacts by account state.
     */
    @Test
    public void tabButtonsSwitchTabsAndChatGoesWhereTheAccountAllows() throws Exception {
        version("2.2.0");
        MainActivity main = AppStart.main();
        // The labels are read in tab-bar order and joined one per line by texts.
        assertEquals("新闻\n直播\n自选\n行情\n聊天\n", texts(main, R.id.main_news_text, R.id.main_live_text,
                R.id.main_optional_text, R.id.main_market_text, R.id.main_chat_text));
        assertEquals("xinwen", main.getTabHost().getCurrentTabTag());
        main.findViewById(R.id.main_market_layout).performClick();
        assertEquals("hangqing", main.getTabHost().getCurrentTabTag());
        // The chosen tab's label is orange and the others are not.
        int orange = main.getResources().getColor(R.color.orange_light);
        assertEquals(orange, ((TextView) main.findViewById(R.id.main_market_text)).getCurrentTextColor());
        assertFalse(orange == ((TextView) main.findViewById(R.id.main_news_text)).getCurrentTextColor());

        main.findViewById(R.id.main_chat_layout).performClick();
        // With no account the chat tab starts the log-in screen with redirectType 1.
        Intent login = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(1, login.getIntExtra("redirectType", 0));

        // An account without a phone number gets the phone-check prompt instead.
        AppStart.account("u1001", "u1001", "tk-u1001", null);
        main.findViewById(R.id.main_chat_layout).performClick();
        assertEquals(main.getString(R.string.confirm_verify_phone_num),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        AppStart.account("u1001", "u1001", "tk-u1001", "13800000001");
        main.findViewById(R.id.main_chat_layout).performClick();
        assertEquals(ContactsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theChatDotShowsTheStoredUnreadFlag() throws Exception {
        version("2.2.0");
        AppStart.account("u1001", "u1001", "tk-u1001", "13800000001");
        // The flag is stored under the user id before the start, and the dot is already visible
        // right after AppStart.main returns.
        new SharedPreferencesUtil(CBH21Application.getInstance(), "im_unread_msg").putBoolean("u1001", true);
        MainActivity main = AppStart.main();
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_chat_unread_iv).getVisibility());
    }

    @Test
    public void anOlderVersionIsOfferedTheNewOneAndDownloadsIt() throws Exception {
        MainActivity main = AppStart.main();
        AlertDialog dialog = updateDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("发现新版本：2.2.0"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The download runs in a started service, which this call runs; the file is named from the
        // offered version 2.2.0.
        AppStart.runStartedServices();
        final File apk = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "cbh21-2.2.0.apk");
        Waits.until("the update to download", new Callable<Boolean>() {
            public Boolean call() {
                // Done once the file holds any bytes.
                return apk.length() > 0;
            }
        });
    }

    @Test
    public void anUnknownVersionMustUpdateAndTheNewestIsLeftAlone() throws Exception {
        version("2.0.9");
        AppStart.main();
        AlertDialog dialog = updateDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("此版本已过时"));
        // The outdated-version dialog cannot be cancelled.
        assertFalse(shadowOf(dialog).isCancelable());
    }

    @Test
    public void newsFlashShowsTheFlashArticlesClosesAndOpensOne() throws Exception {
        version("2.2.0");
        final MainActivity main = AppStart.main();
        final ViewFlip flip = (ViewFlip) main.findViewById(R.id.viewflip);
        Waits.until("the news flash", new Callable<Boolean>() {
            public Boolean call() {
                // The ticker holds one child per flash article; three come back here.
                return flip.getChildCount() == 3;
            }
        });
        assertEquals("央行宣布下调存款准备金率0.5个百分点",
                ((TextView) flip.getChildAt(0).findViewById(R.id.main_page_news_flash_text)).getText().toString());

        View close = main.findViewById(R.id.main_news_flash_close_layout);
        // A touch-down on the close area swaps the close image to news_flash_close_up.
        close.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertEquals(R.drawable.news_flash_close_up,
                shadowOf(main.findViewById(R.id.main_close_news_flash_img).getBackground()).getCreatedFromResId());

        flip.getChildAt(0).performClick();
        Intent article = shadowOf(main).getNextStartedActivity();
        assertEquals(NewsDetailActivity.class.getName(), article.getComponent().getClassName());
        // The opened article carries the tapped flash's NewsEntity, with id 20001.
        assertEquals("20001", ((NewsEntity) article.getSerializableExtra("NewsEntity")).getArticleId());
        // At version 2.2.0 no update dialog was shown through all of this.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void withoutNetworkNeitherUpdateNorNewsFlashIsAsked() throws Exception {
        AppStart.offline();
        MainActivity main = AppStart.main();
        // The sleep lets other threads post, and the idle runs what they posted, before the
        // checks.
        Thread.sleep(300);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(0, ((ViewFlip) main.findViewById(R.id.viewflip)).getChildCount());
        assertFalse(StartTest.requested("update") || StartTest.requested("newsFlash"));
    }

    /**
     * Joins the labels of the given views, one per line, in the order given.
     */
    private static String texts(MainActivity main, int... ids) {
        StringBuilder out = new StringBuilder();
        for (int id : ids) {
            out.append(((TextView) main.findViewById(id)).getText()).append('\n');
        }
        return out.toString();
    }
}
