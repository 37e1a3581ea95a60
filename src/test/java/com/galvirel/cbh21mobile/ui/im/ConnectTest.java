package com.galvirel.cbh21mobile.ui.im;

import com.galvirel.cbh21mobile.AppStart;
import com.galvirel.cbh21mobile.AppTestRunner;
import com.galvirel.cbh21mobile.CBH21Application;
import com.galvirel.cbh21mobile.TabHostShadow;
import com.galvirel.cbh21mobile.Waits;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import java.util.concurrent.Callable;

import stubserver.ChatApi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
@Config(shadows = {TabHostShadow.class, PhoneAlarms.class}, application = Chat.SignedIn.class)
public class ConnectTest {

    @Before
    public void setUp() {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        System.setProperty("smack.debugEnabled", "true");
        System.setProperty("smack.debuggerClass", "org.jivesoftware.smack.debugger.ConsoleDebugger");
        Chat.resetServer();
    }

    @After
    public void tearDown() {
        for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            StringBuilder b = new StringBuilder("THREAD " + e.getKey().getName() + "\n");
            for (StackTraceElement el : e.getValue()) b.append("    ").append(el).append("\n");
            if (b.indexOf("galvirel") > 0 || b.indexOf("smack") > 0 || b.indexOf("mina") > 0 || b.indexOf("vysper") > 0 || b.indexOf("ssl") > 0) System.out.println(b);
        }
        Chat.stop();
    }

    /** The token check at start starts the chat service, which logs in with uuid and token. */
    @Test
    public void tokenCheckAtStartLogsIntoChat() throws Exception {
        AppStart.main();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() { public void uncaughtException(Thread t, Throwable e) { System.out.println("UNCAUGHT " + t); e.printStackTrace(System.out);} });
        Waits.until("the token check to start the chat service", new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(CBH21Application.getInstance()).peekNextStartedService() != null;
            }
        });
        Chat.runStarts();
        Chat.online();
        assertEquals("u1001@" + System.getProperty("cbh21.xmpp.host") + "/",
                Chat.xmpp().getConnection().getUser().replaceAll("/.*", "/"));
        Waits.until("the friend list request", new Callable<Boolean>() {
            public Boolean call() {
                return !ChatApi.LOG.isEmpty();
            }
        });
        assertEquals("user/rosterGetUsers", ChatApi.LOG.get(0)[0]);
    }
}
