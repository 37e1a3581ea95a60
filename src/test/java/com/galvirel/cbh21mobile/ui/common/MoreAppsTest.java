/*
 * Exercises the more-apps screen reached from settings. The pull-to-refresh list is driven by
 * synthetic touch drags, and each step waits for the adapter's row count before reading the
 * laid-out rows. Two pull-ups load pages 2 and 3, giving 3, then 6, then 7 rows. A pull-down goes
 * back to 3 rows, and the request log confirms the page parameter each time. The download tests
 * tap a row's right button, run started services, and then watch the download folder, the toasts
 * and the application's appsDownloadMap. An install is simulated by registering a package with a
 * launcher activity in Robolectric's package manager and sending PACKAGE_ADDED.
 */
package com.galvirel.cbh21mobile.ui.common;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.galvirel.cbh21mobile.AppStart;
import com.galvirel.cbh21mobile.AppTestRunner;
import com.galvirel.cbh21mobile.CBH21Application;
import com.galvirel.cbh21mobile.R;
import com.galvirel.cbh21mobile.TabHostShadow;
import com.galvirel.cbh21mobile.Waits;
import com.galvirel.cbh21mobile.ui.common.pulltorefresh.PullToRefreshListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.Callable;

import stubserver.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** More apps (settings → 更多应用): the paged list, a download through the app's DownloadManager, installed apps opened. */
@RunWith(AppTestRunner.class)
@Config(shadows = TabHostShadow.class)
public class MoreAppsTest {

    @Before
    public void clearLog() {
        // Empties the server log before each test, so entries from an earlier test are not left in
        // it.
        ApiServer.LOG.clear();
    }

    @Test
    public void pagesDownloadsAndOpensAnApp() throws Exception {
        // The screen is reached as a user would: main screen, menu, settings, then the more-apps
        // entry.
        final Activity apps = SettingScreens.open(SettingScreens.settings(), R.id.rl_moreApps);
        // getRefreshableView gives the inner ListView; the rows live there, while the drags go to
        // the outer PullToRefreshListView.
        final ListView list = ((PullToRefreshListView) apps.findViewById(R.id.scroll_list)).getRefreshableView();
        // Three rows make up the first page; waitForRows also lays the list out so that rowTexts
        // can read them.
        waitForRows(list, 3);
        SettingScreens.hasAppFont(apps, R.id.title_text);
        // rowTexts gives each row's name and description, each followed by a newline, in list
        // order.
        assertEquals("股市通\n行情、自选股与个股资讯\n理财助手\n记账与理财规划\n财经日历\n财经事件与数据发布日程\n", rowTexts(list));

        pullUp(apps.findViewById(R.id.scroll_list));
        // Six rows means page 2 was appended to page 1 rather than replacing it.
        waitForRows(list, 6);
        assertTrue(SettingScreens.request("moreApps").contains("page=2"));
        pullUp(apps.findViewById(R.id.scroll_list));
        // Page 3 adds a single row, for seven in total.
        waitForRows(list, 7);
        assertTrue(SettingScreens.request("moreApps").contains("page=3"));
        // Only the tail is compared, since the first three rows were already checked above.
        assertTrue(rowTexts(list).endsWith("商业评论\n商业深度报道与评论\n基金宝\n基金净值与定投\n外汇通\n外汇行情与汇率换算\n期货快讯\n期货行情与资讯\n"));

        // 最后一页后下拉：从第一页重新加载，每个应用只列一次
        pullDown(apps.findViewById(R.id.scroll_list));
        // Back to three rows: the pull-down reloads page 1 in place of the loaded pages, with no
        // duplicates.
        waitForRows(list, 3);
        assertTrue(SettingScreens.request("moreApps").contains("page=1"));
        assertEquals("股市通\n行情、自选股与个股资讯\n理财助手\n记账与理财规划\n财经日历\n财经事件与数据发布日程\n", rowTexts(list));
        // The banner above the list opens its promo page.
        Activity promo = SettingScreens.open(apps, R.id.iv_adv);
        assertEquals("http://m.newsapp.example/app3/apps.html", shadowOf((WebView) promo.findViewById(R.id.adv_web)).getLastLoadedUrl());

        // row finds the first laid-out row whose title text matches; its right button starts the
        // download.
        row(list, "股市通").findViewById(R.id.right_button).performClick();
        // The tap starts a service; the file is polled for only after AppStart.runStartedServices.
        AppStart.runStartedServices();
        // The apk is expected in the public Downloads folder under a fixed file name.
        final File apk = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "gushitong.apk");
        Waits.until("the app downloaded", new Callable<Boolean>() {
            public Boolean call() {
                // A length above zero means bytes have been written; a missing file also has
                // length 0.
                return apk.length() > 0;
            }
        });
        // iterator().next() reads the first value, so the map must hold at least one entry here or
        // the call throws.
        assertEquals("股市通", CBH21Application.getInstance().appsDownloadMap.values().iterator().next().getAppName());

        // The phone installs it and tells the apps; its row then opens it.
        install("com.example.gushitong", "股市通");
        apps.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.gushitong")));
        // Idling the main looper lets broadcast receivers and the work they post run before the
        // row is tapped again.
        shadowOf(Looper.getMainLooper()).idle();
        // After the install, the same button starts the app instead of a download.
        row(list, "股市通").findViewById(R.id.right_button).performClick();
        Intent opened = shadowOf(apps).getNextStartedActivity();
        assertNotNull(opened);
        // Only the package is checked; the class comes from the launcher activity that install
        // registered.
        assertEquals("com.example.gushitong", opened.getComponent().getPackageName());
    }

    @Test
    public void aFailedDownloadIsDroppedAndToldOf() throws Exception {
        final Activity apps = SettingScreens.open(SettingScreens.settings(), R.id.rl_moreApps);
        ListView list = ((PullToRefreshListView) apps.findViewById(R.id.scroll_list)).getRefreshableView();
        waitForRows(list, 3);
        row(list, "理财助手").findViewById(R.id.right_button).performClick();
        AppStart.runStartedServices();
        // The failure is only seen as a toast, so the test polls for its exact text.
        Waits.until("the failure told", new Callable<Boolean>() {
            public Boolean call() {
                return "理财助手下载失败！".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // A failed download leaves no entry behind in appsDownloadMap.
        assertTrue(CBH21Application.getInstance().appsDownloadMap.isEmpty());
    }

    /**
     * Waits until the adapter holds the given number of data rows, then lays the list out.
     */
    private static void waitForRows(final ListView list, final int rows) throws Exception {
        Waits.until(rows + " rows", new Callable<Boolean>() {
            public Boolean call() {
                // Headers and footers are subtracted, since the adapter the ListView wraps them in
                // counts them as items.
                return list.getAdapter() != null && list.getAdapter().getCount() - list.getHeaderViewsCount()
                        - list.getFooterViewsCount() == rows;
            }
        });
        // Without a layout pass the ListView has no child views, and rowTexts and row read
        // children only.
        showAll(list);
    }

    /** The list laid out tall enough to show every row. */
    private static void showAll(ListView list) {
        // Exact 480 by 2000 pixel specs; seven rows fit only while each stays under about 285
        // pixels tall.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
    }

    private static String rowTexts(ListView list) {
        StringBuilder out = new StringBuilder();
        // getChildCount counts only the row views currently laid out, not every adapter item.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Children without tv_line1, such as header and footer views, are skipped.
            if (row.findViewById(R.id.tv_line1) != null) {
                out.append(AppStart.texts(row));
            }
        }
        return out.toString();
    }

    /**
     * Returns the first laid-out row whose title matches exactly, or fails with an AssertionError
     * naming the row.
     */
    private static View row(ListView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = (TextView) list.getChildAt(i).findViewById(R.id.tv_line1);
            if (title != null && title.getText().toString().equals(name)) {
                return list.getChildAt(i);
            }
        }
        // Reached when no laid-out row matches, which includes rows that were never laid out.
        throw new AssertionError("no row " + name);
    }

    /** The finger drags the list up from its end, once the last pull's footer is back. */
    private static void pullUp(final View view) throws Exception {
        // A scrollY of 0 means the view has scrolled back from the previous pull; a new drag
        // before that would begin from an offset position.
        Waits.until("the footer back", new Callable<Boolean>() {
            public Boolean call() {
                return view.getScrollY() == 0;
            }
        });
        // Laying out again first makes getHeight and the visible rows match the current list.
        showAll(((PullToRefreshListView) view).getRefreshableView());
        // Starting 10 pixels above the bottom with a step of -20, twenty moves end 400 pixels
        // higher.
        drag(view, view.getHeight() - 10, -20);
    }

    /** The finger drags the list down from its top. */
    private static void pullDown(View view) {
        // Starting 10 pixels below the top with a step of +20, the finger ends 400 pixels lower.
        drag(view, 10, 20);
    }

    /**
     * Sends one down event, twenty moves 10 ms apart and an up event at 220 ms, then idles the
     * main looper so the work the gesture posts runs.
     */
    private static void drag(View view, float y, float step) {
        long t = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 20; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y + i * step, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, x, y + 20 * step, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Registers the package with a label plus a MainActivity carrying a MAIN and LAUNCHER filter,
     * so a launcher lookup for the package finds an activity.
     */
    private static void install(String packageName, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        PackageManager pm = CBH21Application.getInstance().getPackageManager();
        shadowOf(pm).installPackage(info);
        ComponentName main = new ComponentName(packageName, packageName + ".MainActivity");
        shadowOf(pm).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(pm).addIntentFilterForActivity(main, launcher);
    }
}
