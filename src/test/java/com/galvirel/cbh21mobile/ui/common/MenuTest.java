/*
 * Drives the user menu popup on the main screen through Robolectric. Each test opens MainActivity
 * with AppStart.main, raises the menu with SettingScreens.menu and taps its views. It then checks
 * the class of the activity the tap started, or the views and application state left behind. The
 * login test signs in, shows the menu again and then logs out through a confirmation dialog,
 * checking the loginOut request's parameters. The night-mode test first creates an article file so
 * that its removal by the toggle can be seen. It reads the window background of the next screen to
 * see which theme was applied.
 */
package com.galvirel.cbh21mobile.ui.common;

import android.app.Activity;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.galvirel.cbh21mobile.AppStart;
import com.galvirel.cbh21mobile.AppTestRunner;
import com.galvirel.cbh21mobile.CBH21Application;
import com.galvirel.cbh21mobile.R;
import com.galvirel.cbh21mobile.TabHostShadow;
import com.galvirel.cbh21mobile.Waits;
import com.galvirel.cbh21mobile.ui.account.AvatarManageActivity;
import com.galvirel.cbh21mobile.ui.account.LoginActivity;
import com.galvirel.cbh21mobile.ui.xinwen.CollectionActivity;
import com.galvirel.cbh21mobile.ui.xinwen.InfoPushActivity;
import com.galvirel.cbh21mobile.ui.xinwen.TitlesEditActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.Callable;

import stubserver.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The user menu (MENU key on the main screen): the account, log out, night mode and its links. */
@RunWith(AppTestRunner.class)
@Config(shadows = TabHostShadow.class)
public class MenuTest {

    @Before
    public void clearLog() {
        // Empties the server log before each test, so entries from an earlier test are not left in
        // it.
        ApiServer.LOG.clear();
    }

    @Test
    public void logsInShowsTheUserAndLogsOut() throws Exception {
        // The starting state is logged out, which the visibility checks below rely on.
        final MainActivity main = AppStart.main();
        View view = SettingScreens.menu(main).getContentView();
        // While logged out, the login entry is shown and log out is hidden; after logout the same
        // pair is checked again at the end.
        assertEquals(View.VISIBLE, view.findViewById(R.id.login).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.menu_log_out_text).getVisibility());
        // The tap happens inside the popup, but the started activity is looked up on main, because
        // the popup has no activity of its own.
        final Activity login = SettingScreens.open(view, main, R.id.login);
        ((EditText) login.findViewById(R.id.user_name)).setText("zhangsan");
        ((EditText) login.findViewById(R.id.password)).setText("123456");
        // This R.id.login is looked up in the login activity, so it is that screen's button and
        // not the menu entry with the same id.
        login.findViewById(R.id.login).performClick();
        // Login completes asynchronously, so the test polls until the login activity finishes
        // itself instead of asserting right after the click.
        Waits.until("the login", new Callable<Boolean>() {
            public Boolean call() {
                return login.isFinishing();
            }
        });

        // The menu shown again holds the user.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        // view is replaced with the content of the latest popup window, and every later click and
        // check uses this newer menu.
        view = SettingScreens.menu(main).getContentView();
        assertEquals("张三", ((TextView) view.findViewById(R.id.nick)).getText().toString());
        assertEquals("zhangsan", ((TextView) view.findViewById(R.id.menu_account_text)).getText().toString());
        assertEquals(View.GONE, view.findViewById(R.id.login).getVisibility());
        // assertSame requires the very same Typeface instance the application holds, not just an
        // equal font.
        assertSame(CBH21Application.getInstance().getTypeface(), ((TextView) view.findViewById(R.id.nick)).getTypeface());
        view.findViewById(R.id.menu_photo_iv).performClick();
        // getNextStartedActivity removes the intent it returns, so each later check only sees
        // intents started after this one.
        assertEquals(AvatarManageActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        view.findViewById(R.id.menu_log_out_text).performClick();
        // confirm taps the positive button of the latest dialog and idles the main looper so the
        // logout handling runs.
        SettingScreens.confirm();
        // request blocks until a loginOut entry appears and returns its parameters; the assertion
        // message below prints them on failure.
        String params = SettingScreens.request("loginOut");
        assertTrue(params, params.contains("backUserId=u1001") && params.contains("_tk=tk-u1001") && params.contains("type=0"));
        // After logout the token is the empty string, not null, and the user info is cleared.
        assertEquals("", CBH21Application.getInstance().getToken());
        assertNull(CBH21Application.getInstance().getUserInfo());
        assertEquals(View.VISIBLE, view.findViewById(R.id.login).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.menu_log_out_text).getVisibility());
        // With no user, the nick falls back to the set_nick string resource.
        assertEquals(main.getString(R.string.set_nick), ((TextView) view.findViewById(R.id.nick)).getText().toString());
        // Logged out, the avatar leads to the login screen.
        view.findViewById(R.id.menu_photo_iv).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void nightModeDarkensTheScreensOpenedNextAndEmptiesTheArticleCache() throws Exception {
        MainActivity main = AppStart.main();
        // The article file sits under the app's external files dir, in an article folder keyed by
        // a numeric id.
        File article = new File(main.getExternalFilesDir("com.galvirel.cbh21mobile") + "/article/1140200010/index.html");
        article.getParentFile().mkdirs();
        // createNewFile must return true, so the file is new here and its absence later can only
        // come from the night-mode toggle.
        assertTrue(article.createNewFile());
        View view = SettingScreens.menu(main).getContentView();
        TextView night = (TextView) view.findViewById(R.id.menu_night_text);
        assertEquals("夜间模式", night.getText().toString());

        // One tap both flips the label text and deletes the article file; both are checked before
        // any other screen opens.
        view.findViewById(R.id.menu_night_iv).performClick();
        assertEquals("日间模式", night.getText().toString());
        assertFalse(article.exists());
        // The settings screen is opened after the toggle, so the theme checked is the one it gets
        // at creation.
        view.findViewById(R.id.menu_setting_iv).performClick();
        Activity settings = AppStart.next(main);
        // In night mode the resolved window background equals the black color resource.
        assertEquals(main.getResources().getColor(R.color.black), windowBackground(settings));

        // A second tap returns to day mode, and the next settings screen resolves to white.
        view.findViewById(R.id.menu_night_iv).performClick();
        assertEquals("夜间模式", night.getText().toString());
        view.findViewById(R.id.menu_setting_iv).performClick();
        assertEquals(main.getResources().getColor(R.color.white), windowBackground(AppStart.next(main)));
    }

    @Test
    public void linksOpenTheirScreens() throws Exception {
        MainActivity main = AppStart.main();
        View view = SettingScreens.menu(main).getContentView();
        // Each clicked call consumes one started intent, so the four checks must stay in the order
        // the taps happen.
        assertEquals(SettingActivity.class.getName(), clicked(main, view, R.id.menu_setting_iv));
        assertEquals(CollectionActivity.class.getName(), clicked(main, view, R.id.menu_collection_iv));
        assertEquals(InfoPushActivity.class.getName(), clicked(main, view, R.id.menu_information_iv));
        assertEquals(LoginActivity.class.getName(), clicked(main, view, R.id.login));
        // The offline entry starts no activity; it only shows a toast.
        view.findViewById(R.id.menu_offline_iv).performClick();
        assertEquals("淡定,该功能待开发", ShadowToast.getTextOfLatestToast());
        // Editing the channels also closes the screen the menu was opened on.
        assertEquals(TitlesEditActivity.class.getName(), clicked(main, view, R.id.menu_edit_title_iv));
        // Unlike the other links, the channel editor also finishes main, as the assertion after it
        // shows.
        assertTrue(main.isFinishing());
    }

    /**
     * Taps the menu view with this id and returns the class name of the next intent started from
     * the given activity.
     */
    private static String clicked(Activity from, View menu, int id) {
        menu.findViewById(id).performClick();
        return shadowOf(from).getNextStartedActivity().getComponent().getClassName();
    }

    /**
     * resolveAttribute with resolveRefs true follows the theme reference, so for a color
     * background value.data holds the ARGB value compared against getColor.
     */
    private static int windowBackground(Activity activity) {
        TypedValue value = new TypedValue();
        activity.getTheme().resolveAttribute(android.R.attr.windowBackground, value, true);
        return value.data;
    }
}
