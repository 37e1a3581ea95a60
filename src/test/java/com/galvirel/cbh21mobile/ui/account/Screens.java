package com.galvirel.cbh21mobile.ui.account;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.PopupWindow;

import com.galvirel.cbh21mobile.AppStart;
import com.galvirel.cbh21mobile.CBH21Application;
import com.galvirel.cbh21mobile.R;
import com.galvirel.cbh21mobile.ui.common.MainActivity;

import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

/** Going from screen to screen as a user does: the app's start, the user menu, a tapped button. */
public class Screens {

    /** The main screen of the latest start. */
    public static MainActivity main;

    /** From the app's start to the news tab. */
    public static Activity news() throws Exception {
        // The main screen is kept static so later steps and other tests can reach it.
        main = AppStart.main();
        return AppStart.tab(main, R.id.main_news_layout);
    }

    /** Taps the news tab's setting button and returns the user menu it shows. */
    public static View menu(Activity news) {
        // back on the news tab, its onResume closes a menu still open
        PopupWindow open = shadowOf(CBH21Application.getInstance()).getLatestPopupWindow();
        // Closing it here makes the latest popup after the tap the new menu.
        if (open != null && open.isShowing()) {
            open.dismiss();
        }
        news.findViewById(R.id.news_setting).performClick();
        idle();
        // This assumes the tap showed a popup; with none shown, it throws a NullPointerException.
        return shadowOf(CBH21Application.getInstance()).getLatestPopupWindow().getContentView();
    }

    /** Taps a view of a screen and starts, created and resumed, the activity the tap asked for. */
    public static <T extends Activity> T open(Activity from, View button) {
        // the host records every started activity in one queue: drop those asked for earlier
        while (shadowOf(from).getNextStartedActivity() != null) {
        }
        button.performClick();
        idle();
        // AppStart.next takes the activity the tap started; with the queue drained first, that is
        // the tap's own.
        return AppStart.next(from);
    }

    /** Taps an item of a list or grid of a screen and starts the activity the tap asked for. */
    public static <T extends Activity> T openItem(Activity from, AdapterView<?> items, int position) {
        while (shadowOf(from).getNextStartedActivity() != null) {
        }
        items.performItemClick(items.getAdapter().getView(position, null, items), position, position);
        idle();
        return AppStart.next(from);
    }

    /** The text of the latest toast, "" when none was shown. */
    public static String toast() {
        String text = ShadowToast.getTextOfLatestToast();
        // Returning "" lets callers compare with equals without a null check.
        return text == null ? "" : text;
    }

    public static void idle() {
        // idle runs only what is already due; unlike Waits, it does not move the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
