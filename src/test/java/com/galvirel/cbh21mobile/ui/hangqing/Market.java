package com.galvirel.cbh21mobile.ui.hangqing;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.galvirel.cbh21mobile.AppStart;
import com.galvirel.cbh21mobile.R;
import com.galvirel.cbh21mobile.Waits;
import com.galvirel.cbh21mobile.ui.common.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTabHost;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/** The market tab reached from the app's start, and the host's parts the market tests need (gestures, no network). */
class Market {

    /** From the app's start, taps the market tab and starts its activity (kept as a controller, to leave it). */
    static ActivityController<MarketActivity> open() throws Exception {
        MainActivity main = AppStart.main();
        main.findViewById(R.id.main_market_layout).performClick();
        // The tab's content is an intent; the market activity is built from it, with whatever
        // extras the tab set.
        ShadowTabHost tabs = Shadow.extract(main.getTabHost());
        Intent intent = shadowOf(tabs.getCurrentTabSpec()).getContentAsIntent();
        ActivityController<MarketActivity> market = Robolectric.buildActivity(MarketActivity.class, intent).setup();
        // Idling runs what the new screen posted while starting.
        shadowOf(Looper.getMainLooper()).idle();
        return market;
    }

    /** Starts the activity the screen asked for, as the system would. */
    static <T extends Activity> ActivityController<T> next(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // A missing intent or another activity fails, with the intent in the message.
        if (intent == null || !expected.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("expected " + expected.getSimpleName() + " to start, got " + intent);
        }
        return Robolectric.buildActivity(expected, intent).setup();
    }

    /** Waits for the count-th request for key since mark and returns its params. */
    static String await(final String key, final int mark, final int count) throws Exception {
        Waits.until(count + " " + key + " request(s)", new Callable<Boolean>() {
            public Boolean call() {
                return AppStart.requests(key, mark).size() >= count;
            }
        });
        // Requests are counted from mark; the count-th is at index count - 1.
        return AppStart.requests(key, mark).get(count - 1);
    }

    /** Waits until the list shows rows, then lays them out. */
    static void awaitRows(final AbsListView list) throws Exception {
        Waits.until("rows", new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter() != null && list.getAdapter().getCount() > 0;
            }
        });
    }

    /** Waits until the view shows the text among its texts (AppStart.texts, lines joined by spaces). */
    static String awaitShown(final View view, final String text) throws Exception {
        Waits.until("\"" + text + "\"", new Callable<Boolean>() {
            public Boolean call() {
                // Newlines become spaces, so an expected text may span several lines.
                return AppStart.texts(view).replace("\n", " ").contains(text);
            }
        });
        return AppStart.texts(view).replace("\n", " ");
    }

    /** Waits until the list's first row starts with the text. */
    static void awaitFirst(final ListView list, final String text) throws Exception {
        Waits.until("first row \"" + text + "\"", new Callable<Boolean>() {
            public Boolean call() {
                // Only a laid-out first row is checked; an empty list keeps waiting.
                return list.getChildCount() > 0 && AppStart.texts(list.getChildAt(0)).replace("\n", " ").startsWith(text);
            }
        });
    }

    /** A finger drag over the view, from its middle, down (a pull from the top) or up (a pull from the end). */
    static void pull(View view, boolean down) {
        long t = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        // The drag covers half the height, so it ends at the view's edge; at a height of 1000, an
        // up pull goes from y 500 to 0.
        float dy = (down ? 1 : -1) * view.getHeight() / 2f;
        touch(view, MotionEvent.ACTION_DOWN, t, x, y);
        for (int i = 1; i <= 10; i++) {
            // Ten moves 10 ms apart, each a tenth of the way.
            touch(view, MotionEvent.ACTION_MOVE, t + i * 10, x, y + dy * i / 10);
        }
        // The finger lifts 20 ms after the last move, at the full distance.
        touch(view, MotionEvent.ACTION_UP, t + 120, x, y + dy);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the app has failed to reach the endpoint of each key (offline). */
    static void awaitFailures(final String... keys) throws Exception {
        Waits.until("failed requests", new Callable<Boolean>() {
            public Boolean call() {
                String failed = FAILED.toString();
                for (String key : keys) {
                    // Each key must appear in a failed URI as "m=" + key + "/".
                    if (!failed.contains("m=" + key + "/")) {
                        return false;
                    }
                }
                return true;
            }
        });
        // The pause and idle let the app handle the failure on the main thread before callers
        // check the screen.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void touch(View view, int action, long time, float x, float y) {
        // Meta state 0: no modifier keys.
        MotionEvent e = MotionEvent.obtain(time, time, action, x, y, 0);
        view.dispatchTouchEvent(e);
        // The event is recycled only after dispatch, which does not keep it.
        e.recycle();
    }

    /** The addresses the app failed to reach while offline. */
    static final List<String> FAILED = Collections.synchronizedList(new ArrayList<String>());

    /**
     * The host without a network while the block runs: every connection fails, after half a second (as a
     * phone's does, after the screen that asked is shown).
     */
    static void offline(Callable<Void> block) throws Exception {
        // Failures from an earlier block are dropped.
        FAILED.clear();
        ProxySelector before = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            public List<Proxy> select(URI uri) {
                try {
                    // This delay is the half second before each connection fails.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    // The interrupt flag is restored so the caller still sees it.
                    Thread.currentThread().interrupt();
                }
                // Nothing listens on loopback port 1, so connecting through this proxy fails and
                // connectFailed records the URI.
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 1)));
            }

            public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
                FAILED.add(uri.toString());
            }
        });
        try {
            block.call();
        } finally {
            // The real proxy selector is restored even if the block throws.
            ProxySelector.setDefault(before);
        }
    }
}
