/*
 * Exercises the main screen's live tab against the stub API server. It covers the five-row first
 * page, pull-down refresh, pull-up paging of older rows, opening an item's article, and the daemon
 * service's timed poll while the tab is away. The service, its timer task and the activity's
 * Instrumentation are reached by reflection. A poll is driven by running the task by hand and
 * waiting for a further live broadcast. The second test appends a row to the stub's data file and
 * restores the original bytes in finally.
 */
package com.galvirel.cbh21mobile.ui.livebroadcast;

import android.app.Instrumentation;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.galvirel.cbh21mobile.AppStart;
import com.galvirel.cbh21mobile.AppTestRunner;
import com.galvirel.cbh21mobile.R;
import com.galvirel.cbh21mobile.TabHostShadow;
import com.galvirel.cbh21mobile.Waits;
import com.galvirel.cbh21mobile.common.service.MainDaemonService;
import com.galvirel.cbh21mobile.ui.common.MainActivity;
import com.galvirel.cbh21mobile.ui.common.pulltorefresh.PullToRefreshListView;
import com.galvirel.cbh21mobile.ui.xinwen.NewsDetailActivity;
import com.galvirel.cbh21mobile.ui.xinwen.entity.LiveBroadcastItem;
import com.galvirel.cbh21mobile.ui.xinwen.entity.NewsEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.TimerTask;
import java.util.concurrent.Callable;

import stubserver.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 6 of the start: the live tab, newest first, pull for newer, load older, an item opens its article; the timed poll while away. */
@RunWith(AppTestRunner.class)
@Config(shadows = TabHostShadow.class)
public class LiveBroadcastTest {

    @Test
    public void liveListShowsNewestFirstLoadsOlderAndOpensAnArticle() throws Exception {
        MainActivity main = AppStart.main();
        LiveBroadcastActivity live = (LiveBroadcastActivity) AppStart.tab(main, R.id.main_live_layout);
        final PullToRefreshListView pull = (PullToRefreshListView) live.findViewById(R.id.scroll_list);
        final ListView list = pull.getRefreshableView();
        firstPage(list);
        // Newest first: position 0 holds the page's largest addtime.
        assertEquals("1765600000", ((LiveBroadcastItem) list.getItemAtPosition(0)).addtime);

        // 下拉：没有更新的条目，列表不变
        pull.setRefreshing();
        Waits.until("the pull to finish", new Callable<Boolean>() {
            public Boolean call() {
                return !pull.isRefreshing();
            }
        });
        // There is nothing newer, so the pull-down leaves the five rows as they were.
        assertEquals(5, list.getAdapter().getCount());

        // 上拉：加载更早的条目，追加在后
        pull.setMode(com.galvirel.cbh21mobile.ui.common.pulltorefresh.PullToRefreshBase.Mode.PULL_FROM_END);
        pull.setRefreshing();
        Waits.until("the older page", new Callable<Boolean>() {
            public Boolean call() {
                // The older page adds three rows after the first five, for eight in all.
                return list.getAdapter().getCount() == 8;
            }
        });
        // The last row is the oldest one the stub serves.
        assertEquals("1765595800", ((LiveBroadcastItem) list.getItemAtPosition(7)).addtime);

        // 再上拉：没有更早的条目，列表保留
        pull.setRefreshing();
        Waits.until("the empty page", new Callable<Boolean>() {
            public Boolean call() {
                return !pull.isRefreshing();
            }
        });
        // The empty older page leaves all eight rows in place.
        assertEquals(8, list.getAdapter().getCount());

        // Row 0 opens NewsDetailActivity with a NewsEntity carrying that row's article id.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent article = shadowOf(live).getNextStartedActivity();
        assertEquals(NewsDetailActivity.class.getName(), article.getComponent().getClassName());
        assertEquals("20001", ((NewsEntity) article.getSerializableExtra("NewsEntity")).getArticleId());

        // 离开直播后的定时请求：从列表最新的时间起，没有新条目就不显示直播标记
        away(main, live);
        // 解绑后再绑定：onUnbind 停掉定时请求，MainActivity 的 onServiceConnected 再开始
        service(live).stopRefreshTask();
        service(live).startRefreshTask();
        // The stub's request log size is recorded so that only requests made after this point are
        // searched.
        int mark = ApiServer.LOG.size();
        poll(live);
        // The poll asks for rows after the list's newest addtime. With none newer, the unread mark
        // stays hidden.
        assertTrue(AppStart.requests("liveBroadcast", mark).get(0).contains("addtime=1765600000"));
        assertEquals(View.GONE, main.findViewById(R.id.main_live_unread_iv).getVisibility());
    }

    @Test
    public void aRowThePollTookWhileAwayComesWithThePullOnReturn() throws Exception {
        MainActivity main = AppStart.main();
        LiveBroadcastActivity live = (LiveBroadcastActivity) AppStart.tab(main, R.id.main_live_layout);
        final PullToRefreshListView pull = (PullToRefreshListView) live.findViewById(R.id.scroll_list);
        final ListView list = pull.getRefreshableView();
        firstPage(list);
        away(main, live);
        // The stub serves live rows from live.tsv. Its bytes are kept so the file can be restored.
        Path file = new File(ApiServer.DATA, "live.tsv").toPath();
        byte[] rows = Files.readAllBytes(file);
        try {
            // The new row's addtime, 1765600600, is larger than the list's newest, 1765600000, and
            // it follows the file's tab-separated form.
            Files.write(file, "1765600600\t1\t【快讯】两市午后拉升\t20002\t1140\n".getBytes("UTF-8"), StandardOpenOption.APPEND);
            poll(live);
            assertEquals(View.VISIBLE, main.findViewById(R.id.main_live_unread_iv).getVisibility());

            // 回到直播：下拉带来定时请求已取到的新条目，刷新结束
            main.findViewById(R.id.main_live_layout).performClick();
            // A hand-run resume follows the tab click, the counterpart of the pause in away().
            instrumentation(live).callActivityOnResume(live);
            Waits.until("the new row", new Callable<Boolean>() {
                public Boolean call() {
                    // Six rows with no refresh running means the new row came with the pull and
                    // the refresh ended.
                    return list.getAdapter().getCount() == 6 && !pull.isRefreshing();
                }
            });
        } finally {
            // Restores the file even if a check failed, so other tests read the original rows.
            Files.write(file, rows);
        }
        assertEquals("1765600600", ((LiveBroadcastItem) list.getItemAtPosition(0)).addtime);
        // The service's own poll is no longer marked as refreshing.
        assertFalse(service(live).isTaskRefreshing());
    }

    private static void firstPage(final ListView list) throws Exception {
        Waits.until("the first page", new Callable<Boolean>() {
            public Boolean call() {
                // The adapter exists and holds the first page's five rows.
                return list.getAdapter() != null && list.getAdapter().getCount() == 5;
            }
        });
    }

    /** Another tab is chosen: the host pauses the live tab's activity. */
    private static void away(MainActivity main, LiveBroadcastActivity live) {
        main.findViewById(R.id.main_news_layout).performClick();
        // The pause runs through the activity's Instrumentation, as the framework would run it.
        instrumentation(live).callActivityOnPause(live);
    }

    /** The host's part of a minute passing: the service's timed poll runs once and its answer is handed out. */
    private static void poll(LiveBroadcastActivity live) throws Exception {
        // Counts live broadcasts before running the task. The answer arrives asynchronously and
        // shows up only as a further broadcast.
        final int sent = liveBroadcasts(live);
        ((TimerTask) ReflectionHelpers.getField(service(live), "refreshTask")).run();
        Waits.until("the poll's answer", new Callable<Boolean>() {
            public Boolean call() {
                return liveBroadcasts(live) > sent;
            }
        });
        // Idling the main looper delivers that broadcast to its receivers before the caller checks
        // the screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int liveBroadcasts(LiveBroadcastActivity live) {
        int n = 0;
        // Counts every broadcast the application has sent whose action starts with the live
        // package prefix. The count only grows, so poll compares it with the count taken before.
        for (Intent sent : shadowOf(live.getApplication()).getBroadcastIntents()) {
            n += sent.getAction().startsWith("com.galvirel.cbh21mobile.ui.livebroadcast.") ? 1 : 0;
        }
        return n;
    }

    private static MainDaemonService service(LiveBroadcastActivity live) {
        // The daemon service the live activity holds, read from its field.
        return ReflectionHelpers.getField(live, "mainDaemonService");
    }

    private static Instrumentation instrumentation(LiveBroadcastActivity live) {
        return ReflectionHelpers.getField(live, "mInstrumentation");
    }
}
