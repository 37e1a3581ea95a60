/*
 * Sets price warnings for the first watch-list stock in WarningActivity, checks that the stub
 * server stores them and that the screen shows them again, then runs WaringService's timer task by
 * hand to check the notifications it raises. warningOf opens the screen from the detail's
 * selfwarning button and waits until the quote price 8.02 shows. set focuses a field before
 * typing, and complete taps the title bar's left button, which validates the values and sends
 * selfStockRemind. The poller is the service the app asked to start, built by Robolectric from the
 * recorded intent, and its private timer task is run directly instead of waiting a real minute.
 */
package com.galvirel.cbh21mobile.ui.zixuan;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import com.galvirel.cbh21mobile.AppTestRunner;
import com.galvirel.cbh21mobile.CBH21Application;
import com.galvirel.cbh21mobile.R;
import com.galvirel.cbh21mobile.TabHostShadow;
import com.galvirel.cbh21mobile.ui.common.view.TitleBarLayout;
import com.galvirel.cbh21mobile.ui.zixuan.service.WaringService;
import com.galvirel.cbh21mobile.util.SharedPreferencesUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;
import java.util.concurrent.Callable;

import stubserver.OptionalEndpoints;

import static com.galvirel.cbh21mobile.AppStart.next;
import static com.galvirel.cbh21mobile.AppStart.requests;
import static com.galvirel.cbh21mobile.ui.zixuan.Zixuan.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Price warnings: set in WarningActivity, stored, shown again, and pushed by the poller WaringService. */
@RunWith(AppTestRunner.class)
@Config(shadows = TabHostShadow.class)
public class WarningTest {

    @Before
    public void fresh() throws Exception {
        // Resetting the server's lists also undoes the second test's isNotice change, so it does
        // not carry over into another test.
        freshInstall();
    }

    /** The warning screen of the detail's stock, its quote and saved settings loaded. */
    private static WarningActivity warningOf(OptionalDetailActivity detail) throws Exception {
        // A newest price of 8.02 means the quote has loaded; the saved settings can arrive later
        // and are waited for separately.
        tap(detail.findViewById(R.id.selfwarning));
        final WarningActivity warning = next(detail, WarningActivity.class);
        until("the warning settings", new Callable<Boolean>() {
            public Boolean call() {
                return "8.02".equals(text(warning.getWindow().getDecorView(), R.id.newest));
            }
        });
        return warning;
    }

    /** Types into a field; the field taking the focus ticks its box. */
    private static void set(WarningActivity warning, int field, String value) {
        EditText edit = (EditText) warning.findViewById(field);
        // idle runs the work that focus and text changes post, before the next field is touched.
        edit.requestFocus();
        edit.setText(value);
        idle();
    }

    private static void complete(WarningActivity warning) {
        // The left title button acts as completion on this screen: it validates the values and
        // sends them.
        tap(((TitleBarLayout) warning.findViewById(R.id.title_bar)).getmBtnLeft());
    }

    @Test
    public void warningsAreStoredShownAgainAndPushedWhenCrossed() throws Exception {
        logIn();
        OptionalActivity list = watchList();
        listKept();
        // Row 0 is the stock 600000, whose page the wait below looks up.
        rows(list).performItemClick(rows(list).getChildAt(0), 0, 0);
        idle();
        final OptionalDetailActivity detail = next(list, OptionalDetailActivity.class);
        until("the quote", new Callable<Boolean>() {
            public Boolean call() {
                // A non-null getStockBets means the detail has its quote; opening the warning
                // screen earlier would have no price to compare against.
                return page(detail, "600000").getStockBets() != null;
            }
        });
        WarningActivity warning = warningOf(detail);

        // a rise-to price under the price is refused by the screen
        set(warning, R.id.go_up, "8.00");
        complete(warning);
        assertEquals(warning.getString(R.string.go_up_price_above), ShadowToast.getTextOfLatestToast());
        assertEquals(0, requests("selfStockRemind").size());

        // rise to 8.50, or a day's change of 2%: sent, stored, shown next time
        set(warning, R.id.go_up, "8.50");
        set(warning, R.id.day_change, "2");
        complete(warning);
        // before = 0 waits for the first selfStockRemind request.
        answered("selfStockRemind", 0);
        assertTrue(warning.isFinishing());
        // Entry 0 of the user's server list is the stock being warned on; its heightPrice and
        // todayChangeRate hold the sent values.
        Map<String, String> stored = OptionalEndpoints.watchList("u1001").get(0);
        assertEquals("8.50", stored.get("heightPrice"));
        assertEquals("2", stored.get("todayChangeRate"));
        final WarningActivity again = warningOf(detail);
        // The saved values load after the quote that warningOf waited for, so the field is polled
        // until it is no longer empty.
        until("the saved settings shown", new Callable<Boolean>() {
            public Boolean call() {
                return ((EditText) again.findViewById(R.id.go_up)).getText().length() > 0;
            }
        });
        warning = again;
        assertEquals("8.50", ((EditText) warning.findViewById(R.id.go_up)).getText().toString());
        assertTrue(((CheckBox) warning.findViewById(R.id.checkbox3)).isChecked());
        assertEquals("2", ((EditText) warning.findViewById(R.id.day_change)).getText().toString());

        // the poller the watch list started: a minute on, the crossed change is notified once
        ServiceController<WaringService> poller = startedPoller();
        TimerTask minute = minuteOf(poller.get());
        // Runs on the test thread. A change of 2.17% is above the 2% set, so it is notified; 8.02
        // has not reached 8.50, so only one notification is expected.
        minute.run();
        answered("selfWarningPush", 0);
        NotificationManager notifications = (NotificationManager) CBH21Application.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(notifications).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("浦发银行(600000)今日涨跌幅2.17%，已超过您设置的2%", shown.get(0).tickerText.toString());
        // The user's push cache, a preferences file named after the user id, counts the one push.
        assertEquals(1, new SharedPreferencesUtil(CBH21Application.getInstance(), "u1001cache_push_news").getInt("cache_count", 0));
        // A second run sends another push request (count before = 1), but the crossed change is
        // not notified again.
        minute.run();
        answered("selfWarningPush", 1);
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        // Runs the service's onDestroy at the end of the test.
        poller.destroy();
    }

    @Test
    public void anAnnouncementIsNotifiedWithNewsAlertsOffAfterAStockWithoutAlerts() throws Exception {
        // 招商银行, after 浦发银行 whose alerts are off, has announcement alerts on and news alerts off
        Map<String, String> zhaoshang = OptionalEndpoints.watchList("u1001").get(1);
        assertEquals("600036", zhaoshang.get("code"));
        zhaoshang.put("isNotice", "1");
        logIn();
        watchList();
        listKept();
        ServiceController<WaringService> poller = startedPoller();
        minuteOf(poller.get()).run();
        answered("selfWarningPush", 0);
        final NotificationManager notifications = (NotificationManager) CBH21Application.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        // The announcement's notification can come after the push request is answered, so it is
        // polled rather than checked once.
        until("the announcement notified", new Callable<Boolean>() {
            public Boolean call() {
                return !shadowOf(notifications).getAllNotifications().isEmpty();
            }
        });
        // The ticker is the stock name, a colon, and the announcement title.
        assertEquals("招商银行：招商银行关于发行二级资本债券的公告", shadowOf(notifications).getAllNotifications().get(0).tickerText.toString());
        poller.destroy();
    }

    /** The host's part of starting a service: the warning poller the app asked for, created. */
    private static ServiceController<WaringService> startedPoller() {
        Intent intent;
        // Each getNextStartedService consumes one intent, so other services' intents are discarded
        // on the way; if none matches, the loop ends and the AssertionError is thrown.
        while ((intent = shadowOf(CBH21Application.getInstance()).getNextStartedService()) != null) {
            if (WaringService.class.getName().equals(intent.getComponent().getClassName())) {
                // Only create is run, not onStartCommand; idle then runs whatever create posted to
                // the main looper.
                ServiceController<WaringService> poller = Robolectric.buildService(WaringService.class, intent).create();
                idle();
                return poller;
            }
        }
        throw new AssertionError("the warning poller was not started");
    }

    /** The host's part of a minute passing: the poller's timer task (java.util.Timer runs in real time). */
    private static TimerTask minuteOf(Service poller) throws Exception {
        // Reads the private field task by reflection; if the field is renamed, getDeclaredField
        // throws NoSuchFieldException.
        Field task = WaringService.class.getDeclaredField("task");
        task.setAccessible(true);
        return (TimerTask) task.get(poller);
    }
}
