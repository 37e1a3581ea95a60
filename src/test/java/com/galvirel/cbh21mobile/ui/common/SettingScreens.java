package com.galvirel.cbh21mobile.ui.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.galvirel.cbh21mobile.AppStart;
import com.galvirel.cbh21mobile.CBH21Application;
import com.galvirel.cbh21mobile.R;
import com.galvirel.cbh21mobile.Waits;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Callable;

import stubserver.ApiServer;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

/** The user menu's and settings' ways in, as a user takes them from the app's start. */
class SettingScreens {

    /** The MENU key on the main screen: the user menu it shows. */
    static PopupWindow menu(MainActivity main) {
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        shadowOf(Looper.getMainLooper()).idle();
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
        return (SettingActivity) next(main);
    }

    /** Taps the view and creates the activity the tap starts. */
    static Activity open(Activity from, int viewId) {
        from.findViewById(viewId).performClick();
        return next(from);
    }

    /** Taps the view of a popup shown on the activity and creates the activity the tap starts. */
    static Activity open(View popup, Activity on, int viewId) {
        popup.findViewById(viewId).performClick();
        return next(on);
    }

    /** The activity the given one started last, created and resumed as the system does. */
    static Activity next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("a started activity", intent);
        Activity next = Robolectric.buildActivity(classOf(intent), intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return next;
    }

    /** Taps a button of the dialog shown last. */
    static AlertDialog answer(int which) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotNull("a dialog", dialog);
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    static AlertDialog confirm() {
        return answer(DialogInterface.BUTTON_POSITIVE);
    }

    /** The params of the last request with the key m, waiting for it to arrive. */
    static String request(final String key) throws Exception {
        final String[][] found = new String[1][];
        Waits.until("a " + key + " request", new Callable<Boolean>() {
            public Boolean call() {
                synchronized (ApiServer.LOG) {
                    for (String[] r : ApiServer.LOG) {
                        if (r[0].equals(key)) {
                            found[0] = r;
                        }
                    }
                }
                return found[0] != null;
            }
        });
        return found[0][1];
    }

    /** The app-wide font is on the screen's texts. */
    static void hasAppFont(Activity screen, int textId) {
        assertSame(CBH21Application.getInstance().getTypeface(),
                ((TextView) screen.findViewById(textId)).getTypeface());
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classOf(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
