/*
 * Checks the chat connection over its lifetime on a phone that is already signed in. At start, the
 * token check starts the chat service, which logs in, asks the server for the friend list and
 * schedules a repeating ping alarm. When a ping fires, the answer must cancel the pong-timeout
 * alarm. A connection dropped by the server has to come back on its own. A second test stores a
 * token the server refuses and expects the app to start the re-login prompt screen.
 */
package com.galvirel.cbh21mobile.ui.im;

import android.app.PendingIntent;
import android.content.Intent;

import com.galvirel.cbh21mobile.AppStart;
import com.galvirel.cbh21mobile.AppTestRunner;
import com.galvirel.cbh21mobile.CBH21Application;
import com.galvirel.cbh21mobile.R;
import com.galvirel.cbh21mobile.TabHostShadow;
import com.galvirel.cbh21mobile.Waits;
import com.galvirel.cbh21mobile.ui.common.MainActivity;
import com.galvirel.cbh21mobile.ui.im.util.ConnectionState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.concurrent.Callable;

import stubserver.ChatApi;
import stubserver.ChatServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
@Config(shadows = {TabHostShadow.class, PhoneAlarms.class}, application = Chat.SignedIn.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ConnectTest {

    @Before
    public void setUp() {
        Chat.resetServer();
    }

    @After
    public void tearDown() {
        Chat.stop();
    }

    /** The token check at start starts the chat service; it logs in with uuid and token, pings, and reconnects. */
    @Test
    public void tokenCheckAtStartLogsInKeepsAliveAndReconnects() throws Exception {
        AppStart.main();
        // Waits until the app has requested XMPPService; runStarts then hands those intents to the
        // one instance.
        Chat.chatServiceStarted();
        Chat.runStarts();
        Chat.online();
        String host = System.getProperty("cbh21.xmpp.host");
        assertEquals("u1001@" + host, Chat.xmpp().getCurrentJID());
        // Each ChatApi.LOG entry holds the method and the request body; the test looks for the
        // friend-list request whose body carries uuid u1001.
        Waits.until("the friend list request as zhangsan", new Callable<Boolean>() {
            public Boolean call() {
                for (String[] request : ChatApi.LOG) {
                    if (request[0].equals("user/rosterGetUsers") && request[1].contains("\"uuid\":\"u1001\"")) {
                        return true;
                    }
                }
                return false;
            }
        });

        // the 15-minute alarm pings the server
        ShadowAlarmManager alarms = shadowOf((android.app.AlarmManager) CBH21Application.getInstance()
                .getSystemService(android.content.Context.ALARM_SERVICE));
        PendingIntent ping = null;
        // Finds the ping alarm by its intent action and checks its repeat interval: 900000 ms is
        // 15 minutes.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if ("com.galvirel.cbh21mobile.PING_ALARM".equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                ping = alarm.operation;
                assertEquals(900000L, alarm.getIntervalMs());
            }
        }
        // Clears the recorded stanzas, so a ping found next can only come from this alarm.
        ChatServer.STANZAS.clear();
        ping.send();
        Waits.until("a ping", new Callable<Boolean>() {
            public Boolean call() {
                return ChatServer.STANZAS.toString().contains("urn:xmpp:ping");
            }
        });
        final ShadowAlarmManager alarmsLater = alarms;
        // The reply is handled off the main thread, so each check sleeps 100 ms. The check passes
        // once no pong-timeout alarm is scheduled any more.
        Waits.until("the pong (its timeout alarm cancelled)", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                Thread.sleep(100);
                for (ShadowAlarmManager.ScheduledAlarm alarm : alarmsLater.getScheduledAlarms()) {
                    if ("com.galvirel.cbh21mobile.PONG_TIMEOUT_ALARM".equals(
                            shadowOf(alarm.operation).getSavedIntent().getAction())) {
                        return false;
                    }
                }
                return true;
            }
        });

        // a lost connection is made again after the delay
        ChatServer.drop("u1001");
        // First waits for the status to leave ONLINE, so the following online() proves a new
        // connection and not the old one.
        Waits.until("the lost connection", new Callable<Boolean>() {
            public Boolean call() {
                return Chat.xmpp().getConnectionStatus() != ConnectionState.ONLINE;
            }
        });
        // online idles the main looper 300 ms per poll, which lets the service's delayed retry
        // run.
        Chat.online();
    }

    /** A token no longer valid: the chat login is refused and the re-login prompt shows. */
    @Test
    public void staleTokenShowsReloginPrompt() throws Exception {
        MainActivity main = AppStart.main();
        // Replaces the stored token after start with one the stub server refuses.
        new com.galvirel.cbh21mobile.util.SharedPreferencesUtil(main, "account_info").putString("user_token", "tk-old");
        main.findViewById(R.id.main_chat_layout).performClick();
        // The service is built before the chat screen starts, so that screen's bind reaches it.
        Chat.service();
        Chat.next(main);
        Chat.runStarts();
        Waits.until("the re-login prompt", new Callable<Boolean>() {
            public Boolean call() {
                // The prompt is started from the application context, so it is read from the
                // application's shadow rather than from an activity's.
                Intent next = shadowOf(CBH21Application.getInstance()).peekNextStartedActivity();
                return next != null && next.getComponent().getClassName().equals(DialogActivity.class.getName());
            }
        });
        Intent prompt = shadowOf(CBH21Application.getInstance()).getNextStartedActivity();
        assertEquals("登录已失效，请重新登录", prompt.getStringExtra("msg"));
    }
}
