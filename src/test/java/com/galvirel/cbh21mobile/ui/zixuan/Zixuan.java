package com.galvirel.cbh21mobile.ui.zixuan;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;
import android.widget.ListView;

import com.galvirel.cbh21mobile.AppStart;
import com.galvirel.cbh21mobile.CBH21Application;
import com.galvirel.cbh21mobile.R;
import com.galvirel.cbh21mobile.Waits;
import com.galvirel.cbh21mobile.ui.common.MainActivity;
import com.galvirel.cbh21mobile.ui.common.db.SelfStockDBHelper;
import com.galvirel.cbh21mobile.ui.common.view.PullToRefreshScrollListView;
import com.galvirel.cbh21mobile.ui.hangqing.entity.StockDetailsInfo;
import com.galvirel.cbh21mobile.ui.keyboard.LeftKeyBoardView;
import com.galvirel.cbh21mobile.ui.keyboard.MainKeyBoardView;
import com.galvirel.cbh21mobile.ui.zixuan.fragment.OptionalDetailFragment;
import com.galvirel.cbh21mobile.util.SharedPreferencesUtil;

import android.app.Instrumentation;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import stubserver.OptionalEndpoints;
import stubserver.Stocks;

import static org.robolectric.Shadows.shadowOf;

/** The watch-list tests' steps: a fresh install and server, logging in, opening screens as the app does. */
class Zixuan {

    static final String PACKAGE = "com.galvirel.cbh21mobile";

    /**
     * A fresh install against the stand-in's initial watch lists. The host's part: the phone's app data folder that
     * StockDBHelper copies the bundled stock list into (/data/data/<package>) exists, without a copy.
     */
    static void freshInstall() throws Exception {
        // Resets the served watch lists and trading flag so no test sees another's changes.
        OptionalEndpoints.reset();
        Stocks.trading = false;
        File databases = new File("/data/data/" + PACKAGE + "/databases");
        // The copy is removed so that StockDBHelper copies the bundled list again; delete() does
        // nothing if there is no file.
        new File(databases, "stock.db").delete();
        new File("/data/data/" + PACKAGE).mkdirs();
    }

    /** Zhangsan logged in, stored as LoginActivity stores a log-in. */
    static void logIn() {
        CBH21Application app = CBH21Application.getInstance();
        // userId and uuid are both u1001, the key the server's watch lists and the push cache name
        // (u1001cache_push_news) use.
        app.setUserInfo("{\"userId\":\"u1001\",\"uuid\":\"u1001\",\"userName\":\"zhangsan\",\"nickName\":\"张三\"}");
        SharedPreferencesUtil account = new SharedPreferencesUtil(app, "account_info");
        account.putString("user_token", "tk-u1001");
        account.putString("user_id", "u1001");
    }

    /** From the app's start to the watch-list tab, its first rows shown. */
    static OptionalActivity watchList() throws Exception {
        MainActivity main = AppStart.main();
        final OptionalActivity list = (OptionalActivity) AppStart.tab(main, R.id.main_optional_layout);
        until("the watch list", new Callable<Boolean>() {
            public Boolean call() {
                // Both conditions are needed: isRefreshing is false before the first request as
                // well as after the answer.
                return AppStart.requests("selfMarketIndexList").size() > 0 && !list.isRefreshing;
            }
        });
        return list;
    }

    /** The rows' stock codes of the watch list, in order. */
    static List<String> codes(OptionalActivity list) {
        ListView rows = rows(list);
        List<String> codes = new ArrayList<>();
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            codes.add(((com.galvirel.cbh21mobile.ui.hangqing.entity.StockDetailsInfo) rows.getAdapter().getItem(i)).marketId);
        }
        return codes;
    }

    /** The page of a stock in the detail screen. */
    static OptionalDetailFragment page(OptionalDetailActivity detail, String code) {
        for (Fragment f : detail.getSupportFragmentManager().getFragments()) {
            // Pages are matched by their kId argument, the stock code.
            if (f instanceof OptionalDetailFragment && code.equals(f.getArguments().getString("kId"))) {
                return (OptionalDetailFragment) f;
            }
        }
        throw new AssertionError("no page of " + code);
    }

    /** A chart or tab fragment of a page, once its tab was chosen. */
    static <T extends Fragment> T tab(Fragment page, Class<T> kind) {
        for (Fragment f : page.getChildFragmentManager().getFragments()) {
            if (kind.isInstance(f)) {
                return kind.cast(f);
            }
        }
        // Null while the tab is not yet added; callers that use the result at once fail.
        return null;
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Draws a view as the screen would (a chart's drawing runs its indicator computations). */
    static void draw(View view) {
        // Math.max(1, …) is needed because createBitmap rejects a zero width or height, which a
        // view has before layout.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
    }

    /** A tap on the key of a keyboard view that has this label. */
    static void press(KeyboardView keyboard, String label) {
        for (Keyboard.Key key : keyboard.getKeyboard().getKeys()) {
            if (label.equals(String.valueOf(key.label))) {
                // Key positions are relative to the keyboard's content, so the padding is added: a
                // key at x 0, width 100, with left padding 10 is hit at 60.
                float x = key.x + key.width / 2f + keyboard.getPaddingLeft();
                float y = key.y + key.height / 2f + keyboard.getPaddingTop();
                long t = SystemClock.uptimeMillis();
                // Both events share the down time t; the up comes 50 ms later, a tap rather than a
                // long press.
                keyboard.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
                keyboard.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
                idle();
                return;
            }
        }
        throw new AssertionError("no key " + label);
    }

    /** Types a code on the search screen (a prefix key of the left keyboard, then digits); its one result. */
    static ListView searchCode(OptionalSearchActivity search, String prefix, String digits) throws Exception {
        press((LeftKeyBoardView) search.findViewById(R.id.left_keyboard), prefix);
        for (char digit : digits.toCharArray()) {
            press((MainKeyBoardView) search.findViewById(R.id.keyboard), String.valueOf(digit));
        }
        final ListView results = (ListView) search.findViewById(R.id.list);
        until(prefix + digits + " found", new Callable<Boolean>() {
            public Boolean call() {
                // Exactly one result is expected, so the typed code must be unique among the
                // stocks.
                return results.getAdapter().getCount() == 1;
            }
        });
        return results;
    }

    /** A tap at the middle of a view, delivered through the window as a finger would. */
    static void touch(View view) {
        int[] at = new int[2];
        // Unlike performClick, the event goes through the root view, so hit-testing and parents'
        // interception run as they would for a finger.
        view.getLocationOnScreen(at);
        View window = view.getRootView();
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    static ListView rows(OptionalActivity list) {
        return ((PullToRefreshScrollListView) list.findViewById(R.id.scroll_list)).getRefreshableView();
    }

    /** Waits until the phone keeps the logged-in user's list the watch list got (written on a thread of its own). */
    static void listKept() throws Exception {
        until("the user's list kept", new Callable<Boolean>() {
            public Boolean call() {
                List<StockDetailsInfo> kept = SelfStockDBHelper.getInstance(CBH21Application.getInstance()).querySelf();
                // querySelf may return null or an empty list; both mean the list is not written
                // yet.
                return kept != null && !kept.isEmpty();
            }
        });
    }

    /** The codes of a user's watch list as the stand-in keeps it, in order. */
    static List<String> usersList(String uuid) throws Exception {
        List<String> codes = new ArrayList<>();
        for (Map<String, String> entry : OptionalEndpoints.watchList(uuid)) {
            codes.add(entry.get("code"));
        }
        return codes;
    }

    static void until(String what, Callable<Boolean> done) throws Exception {
        Waits.until(what, done);
    }

    /** Waits until the stand-in has answered one more request of a key than before. */
    static void answered(final String key, final int before) throws Exception {
        until(key, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // Polls at most every 50 ms so the server thread gets time to log the request.
                Thread.sleep(50);
                return AppStart.requests(key).size() > before;
            }
        });
        // the answer reaches the main looper a moment after the stand-in logged the request
        Thread.sleep(200);
        idle();
    }

    /** The system's part when a screen goes to the background (another screen on top, or finished). */
    static void pause(Activity activity) {
        new Instrumentation().callActivityOnPause(activity);
        idle();
    }

    /** The system's part when a screen comes to the front again. */
    static void resume(Activity activity) {
        new Instrumentation().callActivityOnResume(activity);
        idle();
    }

    static void idle() {
        // Runs everything queued on the main looper so far, including work posted from other
        // threads.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void tap(View view) {
        // performClick bypasses touch dispatch; the idle runs whatever the click posted.
        view.performClick();
        idle();
    }
}
