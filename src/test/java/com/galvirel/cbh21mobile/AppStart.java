package com.galvirel.cbh21mobile;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.galvirel.cbh21mobile.common.service.MainDaemonService;
import com.galvirel.cbh21mobile.ui.common.LaunchActivity;
import com.galvirel.cbh21mobile.ui.common.MainActivity;
import com.galvirel.cbh21mobile.util.SharedPreferencesUtil;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowTabHost;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import stubserver.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** The app's start as a phone does it, with the host's part of a TabActivity (starting a tab's activity). */
public class AppStart {

    private static final List<ServiceController<?>> SERVICES = new ArrayList<ServiceController<?>>();

    /** The host's part of the process ending: the services it ran are unbound and destroyed, their timers with them. */
    static void endProcess() {
        for (ServiceController<?> service : SERVICES) {
            try {
                service.unbind().destroy();
            } catch (RuntimeException alreadyGone) {
                // a test may have stopped it already
            }
        }
        SERVICES.clear();
        // and what it asked of the network answers no one, not the next test's screens
        CBH21Application.getInstance().getRequestQueue().cancelAll(new com.android.volley.RequestQueue.RequestFilter() {
            public boolean apply(com.android.volley.Request<?> request) {
                return true;
            }
        });
    }

    /** The host's part of binding: a bound service of the app is created and hands its binder on. */
    public static <T extends Service> T bindable(Class<T> service) {
        ServiceController<T> controller = Robolectric.buildService(service).create();
        SERVICES.add(controller);
        T created = controller.get();
        Application app = CBH21Application.getInstance();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, service),
                created.onBind(new Intent(app, service)));
        return created;
    }

    /** The host's part of starting services: each service the app asked to start is created and given its intent. */
    public static void runStartedServices() {
        Intent intent;
        while ((intent = shadowOf(CBH21Application.getInstance()).getNextStartedService()) != null) {
            SERVICES.add(Robolectric.buildService(classOf(intent, Service.class), intent).create().startCommand(0, 1));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the splash to its end and returns the activity it opens, created and resumed. */
    public static Activity splash() throws Exception {
        return splashOf(Robolectric.buildActivity(LaunchActivity.class).setup());
    }

    /** Runs a started splash to its end, destroys it and returns the activity it opens. */
    public static Activity splashOf(ActivityController<LaunchActivity> controller) throws Exception {
        final LaunchActivity launch = controller.get();
        Waits.until("the splash to fade", new Callable<Boolean>() {
            public Boolean call() {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
                return launch.isFinishing();
            }
        });
        Intent next = shadowOf(launch).getNextStartedActivity();
        controller.pause().stop().destroy();
        bindable(MainDaemonService.class);
        return Robolectric.buildActivity(classOf(next), next).setup().get();
    }

    /** From the start to the main screen, the introduction marked as seen. */
    public static MainActivity main() throws Exception {
        new SharedPreferencesUtil(CBH21Application.getInstance(), "common_sp").putInt("VERSION_CODE", 211);
        return (MainActivity) splash();
    }

    /** The phone without a network. */
    public static void offline() {
        ConnectivityManager cm = (ConnectivityManager) CBH21Application.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    /** An account stored as the login screen stores it: token, user info, user id, and the bound phone under the id. */
    public static void account(String userId, String uuid, String token, String phone) {
        CBH21Application app = CBH21Application.getInstance();
        app.setUserInfo("{\"userId\":\"" + userId + "\",\"uuid\":\"" + uuid + "\",\"nickName\":\"" + uuid + "\"}");
        SharedPreferencesUtil account = new SharedPreferencesUtil(app, "account_info");
        account.putString("user_token", token);
        account.putString("user_id", userId);
        if (phone != null) {
            account.putString(userId, phone);
        }
    }

    /** Taps a tab button of the main screen and starts the activity of the tab it selects. */
    public static Activity tab(MainActivity main, int buttonId) {
        main.findViewById(buttonId).performClick();
        TabHost host = main.getTabHost();
        ShadowTabHost shadow = (ShadowTabHost) org.robolectric.shadow.api.Shadow.extract(host);
        Intent intent = shadowOf(shadow.getCurrentTabSpec()).getContentAsIntent();
        Activity tab = Robolectric.buildActivity(classOf(intent), intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return tab;
    }

    /** The activity the screen asked to start, created and resumed as the system does. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started from " + from.getClass().getSimpleName(), intent);
        return (T) next(intent, classOf(intent));
    }

    /** The activity the screen asked to start, checked to be of that class, created and resumed. */
    public static <T extends Activity> T next(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(expected.getSimpleName() + " was not started", intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return next(intent, expected);
    }

    private static <T extends Activity> T next(Intent intent, Class<T> cls) {
        T next = Robolectric.buildActivity(cls, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return next;
    }

    /** The params of each request the stand-in got for a key, in order. */
    public static List<String> requests(String key) {
        return requests(key, 0);
    }

    /** The params of the requests for key made since mark (a LOG size), in order. */
    public static List<String> requests(String key, int mark) {
        List<String> out = new ArrayList<>();
        synchronized (ApiServer.LOG) {
            for (String[] r : ApiServer.LOG.subList(mark, ApiServer.LOG.size())) {
                if (r[0].equals(key)) {
                    out.add(r[1]);
                }
            }
        }
        return out;
    }

    /** The params of the last request the stand-in got for a key, "" when none came. */
    public static String lastRequest(String key) {
        List<String> found = requests(key);
        return found.isEmpty() ? "" : found.get(found.size() - 1);
    }

    /** The first view of a kind under root, depth first, or null. */
    public static <T> T find(View root, Class<T> kind) {
        if (kind.isInstance(root)) {
            return kind.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), kind);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static Class<? extends Activity> classOf(Intent intent) {
        return classOf(intent, Activity.class);
    }

    private static <T> Class<? extends T> classOf(Intent intent, Class<T> kind) {
        try {
            return Class.forName(intent.getComponent().getClassName()).asSubclass(kind);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The texts of the visible views, in layout order, one a line. */
    public static String texts(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
