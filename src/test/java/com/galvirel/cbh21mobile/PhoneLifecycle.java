package com.galvirel.cbh21mobile;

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
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;

import stubserver.ApiServer;

/**
 * The host's part of a phone: its storage card is mounted, as on the phones the app was made for.
 * Each test starts with an empty request log of the stand-in server, and is a new process of the app.
 */
public class PhoneLifecycle extends DefaultTestLifecycle {

    @Override
    public void beforeTest(Method method) {
        super.beforeTest(method);
        // This is set again for every test, after the default setup, so it holds for the test
        // about to run.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // LOG lives outside the sandbox and outlasts the test, so request counts taken in a test
        // only see that test's requests.
        ApiServer.LOG.clear();
    }

    /** The app's process ends with the test: its services stop, and its database singletons, holding this test's context, go too. */
    @Override
    public void afterTest(Method method) {
        // The process ends first, and only then are the singletons dropped.
        AppStart.endProcess();
        for (Class<?> singleton : new Class<?>[] {TitleDAO.class, NewsListDAO.class, ReadListDAO.class,
                CollectDAO.class, HeadPicListDAO.class, PicsListDAO.class, SelfStockDBHelper.class,
                StockDBHelper.class, MarketDataDBHelper.class}) {
            // Each listed class needs a static field named exactly "instance"; the next test then
            // builds a new one with its own context.
            ReflectionHelpers.setStaticField(singleton, "instance", null);
        }
        super.afterTest(method);
    }
}
