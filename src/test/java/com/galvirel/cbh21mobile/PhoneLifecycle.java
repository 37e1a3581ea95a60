package com.galvirel.cbh21mobile;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.os.Bundle;
import android.os.Environment;

import com.galvirel.cbh21mobile.ui.common.db.CollectDAO;
import com.galvirel.cbh21mobile.ui.common.db.HeadPicListDAO;
import com.galvirel.cbh21mobile.ui.common.db.MarketDataDBHelper;
import com.galvirel.cbh21mobile.ui.common.db.NewsListDAO;
import com.galvirel.cbh21mobile.ui.common.db.PicsListDAO;
import com.galvirel.cbh21mobile.ui.common.db.ReadListDAO;
import com.galvirel.cbh21mobile.ui.common.db.SelfStockDBHelper;
import com.galvirel.cbh21mobile.ui.common.db.StockDBHelper;
import com.galvirel.cbh21mobile.ui.common.db.TitleDAO;

import org.robolectric.DefaultTestLifecycle;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import stubserver.ApiServer;

/**
 * The host's part of a phone: its storage card is mounted, as on the phones the app was made for.
 * Each test starts with an empty request log of the stand-in server, and is a new process of the app.
 */
public class PhoneLifecycle extends DefaultTestLifecycle {

    @Override
    public void beforeTest(Method method) {
        super.beforeTest(method);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ApiServer.LOG.clear();
        resumed.clear();
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity activity, Bundle state) {
            }

            public void onActivityStarted(Activity activity) {
            }

            public void onActivityResumed(Activity activity) {
                resumed.add(activity);
            }

            public void onActivityPaused(Activity activity) {
                resumed.remove(activity);
            }

            public void onActivityStopped(Activity activity) {
            }

            public void onActivitySaveInstanceState(Activity activity, Bundle state) {
            }

            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    /** The app's screens in the foreground, which leave it (and stop their polling) as the process ends. */
    private final List<Activity> resumed = new ArrayList<Activity>();

    /** The app's process ends with the test: its services stop, and its database singletons, holding this test's context, go too. */
    @Override
    public void afterTest(Method method) {
        for (Activity activity : new ArrayList<Activity>(resumed)) {
            try {
                ((Instrumentation) ReflectionHelpers.getField(activity, "mInstrumentation")).callActivityOnPause(activity);
            } catch (RuntimeException halfMade) {
                // a screen the test has taken apart, or a tab's started without its host, has nothing to pause
            }
        }
        AppStart.endProcess();
        for (Class<?> singleton : new Class<?>[] {TitleDAO.class, NewsListDAO.class, ReadListDAO.class,
                CollectDAO.class, HeadPicListDAO.class, PicsListDAO.class, SelfStockDBHelper.class,
                StockDBHelper.class, MarketDataDBHelper.class}) {
            ReflectionHelpers.setStaticField(singleton, "instance", null);
        }
        super.afterTest(method);
    }
}
