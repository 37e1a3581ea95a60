package com.galvirel.cbh21mobile.ui.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.galvirel.cbh21mobile.AppStart;
import com.galvirel.cbh21mobile.CBH21Application;
import com.galvirel.cbh21mobile.R;
import com.galvirel.cbh21mobile.Waits;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

/** The user menu's and settings' ways in, as a user takes them from the app's start. */
class SettingScreens {

    /** The MENU key on the main screen: the user menu it shows. */
    static PopupWindow menu(MainActivity main) {
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        // Idling the main looper lets the menu finish showing before the latest popup is looked
        // up.
        shadowOf(Looper.getMainLooper()).idle();
        // This is whichever popup the application showed last, so a popup shown after the MENU key
        // would be returned instead.
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull("the menu", menu);
        return menu;
    }

    /** From the start to the settings: main screen, MENU, 设置. */
    static SettingActivity settings() throws Exception {
        return settings(AppStart.main());
    }

    static SettingActivity settings(MainActivity main) {
        menu(main).getContentView().findViewById(R.id.menu_setting_iv).performClick();
        // The activity returned is the one the tap started, created by AppStart.next.
        return AppStart.next(main);
    }

    /** Taps the view and creates the activity the tap starts. */
    static Activity open(Activity from, int viewId) {
        from.findViewById(viewId).performClick();
        return AppStart.next(from);
    }

    /** Taps the view of a popup shown on the activity and creates the activity the tap starts. */
    static Activity open(View popup, Activity on, int viewId) {
        popup.findViewById(viewId).performClick();
        return AppStart.next(on);
    }

    /** Taps a button of the dialog shown last. */
    static AlertDialog answer(int which) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotNull("a dialog", dialog);
        dialog.getButton(which).performClick();
        // Idling runs what the click posted to the main looper, so callers see the dialog's
        // effects.
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    static AlertDialog confirm() {
        return answer(DialogInterface.BUTTON_POSITIVE);
    }

    /** The params of the last request with the key m, waiting for it to arrive. */
    static String request(final String key) throws Exception {
        Waits.until("a " + key + " request", new Callable<Boolean>() {
            public Boolean call() {
                // At least one request with the key must be logged before the last one is read.
                return !AppStart.requests(key).isEmpty();
            }
        });
        return AppStart.lastRequest(key);
    }

    /** The app-wide font is on the screen's texts. */
    static void hasAppFont(Activity screen, int textId) {
        // assertSame requires the very same Typeface instance; an equal font loaded again would
        // fail.
        assertSame(CBH21Application.getInstance().getTypeface(),
                ((TextView) screen.findViewById(textId)).getTypeface());
    }
}
