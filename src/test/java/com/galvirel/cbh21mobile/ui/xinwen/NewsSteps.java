package com.galvirel.cbh21mobile.ui.xinwen;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galvirel.cbh21mobile.AppStart;
import com.galvirel.cbh21mobile.CBH21Application;
import com.galvirel.cbh21mobile.R;
import com.galvirel.cbh21mobile.Waits;
import com.galvirel.cbh21mobile.common.service.MainDaemonService;
import com.galvirel.cbh21mobile.ui.common.LaunchActivity;
import com.galvirel.cbh21mobile.ui.common.MainActivity;
import com.galvirel.cbh21mobile.util.SharedPreferencesUtil;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import stubserver.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Steps of the news tab as a user takes them, and the host's part of a phone they need. */
class NewsSteps {

    /** The app started to its main screen and the news tab opened. */
    static NewsActivity open() throws Exception {
        return (NewsActivity) AppStart.tab(AppStart.main(), R.id.main_news_layout);
    }

    /**
     * The app started to its main screen as AppStart.main() does, keeping the main screen's controller so
     * that the test can play the system's part when the screen finishes.
     */
    static ActivityController<MainActivity> startApp() throws Exception {
        // Stored before the splash is built, so the launch sees it.
        new SharedPreferencesUtil(CBH21Application.getInstance(), "common_sp").putInt("VERSION_CODE", 211);
        AppStart.bindable(MainDaemonService.class);
        ActivityController<LaunchActivity> launch = Robolectric.buildActivity(LaunchActivity.class).setup();
        final LaunchActivity splash = launch.get();
        // idleFor inside the condition moves the looper clock 500 ms per check, so the splash's
        // timed posts can run until it finishes.
        Waits.until("the splash to fade", new Callable<Boolean>() {
            public Boolean call() {
                idleFor(500);
                return splash.isFinishing();
            }
        });
        // The intent the splash asked for starts the main screen, as the system would start it.
        Intent next = started(splash, MainActivity.class);
        // The splash is taken through pause, stop and destroy, as the system does once it
        // finishes.
        launch.pause().stop().destroy();
        return Robolectric.buildActivity(MainActivity.class, next).setup();
    }

    /** The page fragment of a channel, once it is shown. */
    @SuppressWarnings("unchecked")
    static <T extends Fragment> T page(final FragmentActivity activity, final String programId) throws Exception {
        final Fragment[] found = new Fragment[1];
        Waits.until("the page of channel " + programId, new Callable<Boolean>() {
            public Boolean call() {
                // The list may hold nulls. A fragment counts only once it has a view and its
                // arguments name the programId; if several match, the last one wins.
                for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
                    if (f != null && f.getView() != null && f.getArguments() != null
                            && programId.equals(f.getArguments().getString("programId"))) {
                        found[0] = f;
                    }
                }
                return found[0] != null;
            }
        });
        return (T) found[0];
    }

    /** Idles until the view shows the text. */
    static void shows(String what, final View view, final String text) throws Exception {
        try {
            Waits.until(what + " to show " + text, new Callable<Boolean>() {
                public Boolean call() {
                    return AppStart.texts(view).contains(text);
                }
            });
        } catch (AssertionError e) {
            // The failure message adds everything the view shows, to make a missing text easy to
            // spot.
            throw new AssertionError(e.getMessage() + "; it shows:\n" + AppStart.texts(view));
        }
    }

    /** The visible view showing exactly this text. */
    static View text(View root, String text) {
        View v = find(root, text);
        assertNotNull("no view shows " + text, v);
        return v;
    }

    private static View find(View view, String text) {
        // Hidden subtrees are skipped, so a hidden view with the same text never matches. The
        // search is depth first and returns the first match.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The class the screen asked to start, and that intent. */
    static Intent started(Activity from, Class<?> cls) {
        // Reading the next started activity consumes it, so a second started() for one start
        // fails.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(cls.getSimpleName() + " was not started", intent);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return intent;
    }

    static void idle() {
        // This runs what is due now without moving the clock; idleFor advances it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static String toast() {
        // No waiting: use toasts() when the toast follows a server response.
        return ShadowToast.getTextOfLatestToast();
    }

    /** Idles until the latest toast says the text. */
    static void toasts(final String text) throws Exception {
        Waits.until("the toast " + text, new Callable<Boolean>() {
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    /** A finger put on the view at (x, y), moved by (dx, dy) in steps, and lifted. */
    static void drag(View view, float x, float y, float dx, float dy) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves 10 ms apart, each a tenth further. With dx -800 they reach -80, -160 … -800,
        // and the lift comes at 110 ms.
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 10, MotionEvent.ACTION_MOVE,
                    x + dx * i / 10, y + dy * i / 10, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 110, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        idle();
    }

    /** A finger held on the view at (x, y) for the time, then lifted. */
    static void press(View view, float x, float y, long ms) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Moving the clock while the finger is down lets long-press timers fire.
        idleFor(ms);
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + ms, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** A finger held on the view at (x, y) for the time, then moved by (dx, dy) in steps and lifted. */
    static void hold(View view, float x, float y, long ms, float dx, float dy) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        idleFor(ms);
        // Moves are dated from the clock after the hold, not before it.
        long t = SystemClock.uptimeMillis();
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(down, t + i * 10, MotionEvent.ACTION_MOVE,
                    x + dx * i / 10, y + dy * i / 10, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, t + 110, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        idle();
    }

    /** A pull from the middle of the view: down (refresh) or up (more). */
    static void pull(View view, boolean down) {
        float h = view.getHeight();
        // A pull down starts at a quarter of the height and moves half of it; with h 800 it goes
        // from 200 to 600. A pull up is the mirror.
        drag(view, view.getWidth() / 2f, down ? h / 4 : h * 3 / 4, 0, down ? h / 2 : -h / 2);
    }

    /** The keys of the requests since the given count, sorted. */
    static String keys(int from) {
        List<String> keys = new ArrayList<String>();
        // Only entries from index from on are read. Sorting removes the order in which concurrent
        // requests arrived.
        for (String[] request : ApiServer.LOG.subList(from, ApiServer.LOG.size())) {
            // the main screen's own polls run on timers of their own
            if (!request[0].equals("liveBroadcast") && !request[0].equals("newsFlash")) {
                keys.add(request[0]);
            }
        }
        Collections.sort(keys);
        return keys.toString();
    }

    /** The news rows of the list, without its header and footer. */
    static int rows(ListView list) {
        // The list must have a header or footer wrapper for this cast. Only the wrapped adapter's
        // rows are counted.
        return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
    }

    /** The list row holding the view. */
    static View row(View view) {
        // The view must lie inside a ListView; the loop climbs until the parent is one.
        while (!(view.getParent() instanceof ListView)) {
            view = (View) view.getParent();
        }
        return view;
    }
}
