/*
 * Drives the pictures channel of the news screen: the Galleries helpers build the channel and wait
 * for list rows, AppStart gives the last request sent under a key, and Waits.until waits for a
 * named condition. The first test uses one activity through a fixed order of steps: first page, ad
 * bar, three load-more calls and pull-to-refresh. It then builds a second NewsActivity with no
 * network, which must show the stored first page and its stored ad, and refresh again once the
 * network is back. The second test checks which layout each gallery type shows. The static helpers
 * pull, offline and online are also used by ViewerTest, where offline returns the active
 * NetworkInfo so that online can put it back.
 */
package com.galvirel.cbh21mobile.ui.tupian;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.galvirel.cbh21mobile.AppStart;
import com.galvirel.cbh21mobile.AppTestRunner;
import com.galvirel.cbh21mobile.CBH21Application;
import com.galvirel.cbh21mobile.R;
import com.galvirel.cbh21mobile.TabHostShadow;
import com.galvirel.cbh21mobile.Waits;
import com.galvirel.cbh21mobile.ui.account.Screens;
import com.galvirel.cbh21mobile.ui.common.db.PicsListDAO;
import com.galvirel.cbh21mobile.ui.xinwen.NewsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The pictures channel of the news tab: pages of galleries, refresh, the offline copy. */
@RunWith(AppTestRunner.class)
@Config(shadows = TabHostShadow.class)
public class GalleryListTest {

    @Test
    public void theChannelPagesItsGalleriesAndKeepsTheFirstPageOffline() throws Exception {
        Activity channels = Galleries.channel();
        final ListView list = Galleries.list(channels);
        // The first page holds three galleries. Each later loadMore waits for the new total, 6 and
        // then 7, and the third call adds nothing.
        Galleries.waitForRows(list, 3);
        String first = AppStart.texts(Galleries.row(list, 0));
        assertTrue(first, first.contains("冬日里的外滩") && first.contains("12评"));
        // The second gallery's comment count is "0", so its row text must hold no "评" at all; the
        // count is hidden rather than shown as "0评".
        assertFalse(AppStart.texts(Galleries.row(list, 1)).contains("评")); // 评论数 "0" 不显示
        // The channel is requested with programId=1286, the same key the offline copy is queried
        // under below.
        assertTrue(AppStart.lastRequest("picsList").contains("programId=1286"));

        // 栏目的广告条：点图片打开广告页，点关闭收起
        final View ad = Galleries.page(channels).findViewById(R.id.news_adv_layout);
        // The ad bar is not visible at first and shows only later, so the test waits for it before
        // tapping its image.
        Waits.until("the ad bar", new Callable<Boolean>() {
            public Boolean call() {
                return ad.getVisibility() == View.VISIBLE;
            }
        });
        // The activity the tap opens must carry the ad's link in its "url" extra.
        Activity adv = Screens.open(channels, ad.findViewById(R.id.news_adv_iv));
        assertEquals("http://m.newsapp.example/act/licai.html?id=301", adv.getIntent().getStringExtra("url"));
        // Closing hides the bar as GONE, not INVISIBLE, so it takes no room in the layout.
        ad.findViewById(R.id.news_adv_close_ib).performClick();
        assertEquals(View.GONE, ad.getVisibility());

        // 加载更多：游标是上一页最后一项的 order 和 addtime
        Galleries.loadMore(list);
        Galleries.waitForRows(list, 6);
        // The cursor values are those of the third row, the last gallery of the first page.
        assertTrue(AppStart.lastRequest("picsList").contains("addtime=1765592800000"));
        assertTrue(AppStart.lastRequest("picsList").contains("order=5"));
        Galleries.loadMore(list);
        Galleries.waitForRows(list, 7);
        // With 7 rows already loaded, this call gets no more galleries and only the "没有更多了" toast
        // appears.
        Galleries.loadMore(list);
        Waits.until("no more galleries", new Callable<Boolean>() {
            public Boolean call() {
                return "没有更多了".equals(Screens.toast());
            }
        });

        // 下拉刷新：回到第一页，并存作离线数据
        pull(list);
        // The pull brings the list back to 3 rows, so a refresh replaces the seven loaded rows
        // instead of adding to them.
        Galleries.waitForRows(list, 3);
        Waits.until("the offline copy", new Callable<Boolean>() {
            public Boolean call() {
                // Only the first page is stored: three rows under "1286", not the seven that were
                // on screen before the refresh.
                return PicsListDAO.getInstance(CBH21Application.getInstance()).queryPicsList("1286").size() == 3;
            }
        });

        // 没有网络时再进新闻页：显示离线的第一页
        NetworkInfo network = offline();
        // A fresh NewsActivity from the same intent loads its pages again, this time with no
        // network.
        Activity again = Robolectric.buildActivity(NewsActivity.class, channels.getIntent()).setup().get();
        android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) again.findViewById(R.id.view_pager);
        // The pictures channel is the pager's last page; selecting it creates that page, and
        // Screens.idle lets its loading run.
        pager.setCurrentItem(pager.getAdapter().getCount() - 1);
        Screens.idle();
        ListView stored = Galleries.list(again);
        Galleries.waitForRows(stored, 3);
        // The third stored row holds a first-page title, so the stored rows come back from the
        // offline copy.
        assertTrue(AppStart.texts(Galleries.row(stored, 2)).contains("江边的日落"));
        // 离线时广告条用存下的广告
        final View storedAd = Galleries.page(again).findViewById(R.id.news_adv_layout);
        Waits.until("the stored ad bar", new Callable<Boolean>() {
            public Boolean call() {
                return storedAd.getVisibility() == View.VISIBLE;
            }
        });
        // 网络恢复后，离线载入的页也能下拉刷新
        online(network);
        // After the network returns, the list that was filled from the offline copy must refresh
        // to 3 rows as well.
        pull(stored);
        Galleries.waitForRows(stored, 3);
    }

    @Test
    public void eachGalleryTypeDrawsItsLayoutAndAnEmptyCommentCountIsHidden() throws Exception {
        ListView list = Galleries.list(Galleries.channel());
        Galleries.waitForRows(list, 3);
        Galleries.loadMore(list);
        Galleries.waitForRows(list, 6);
        // type 0：一张大图；1 和 2：三张图的两种排法
        assertLayout(Galleries.row(list, 0), R.id.tuji_iv0, "12评");
        assertLayout(Galleries.row(list, 1), R.id.tuji_type1_layout, null); // 评论数 "0"
        assertLayout(Galleries.row(list, 2), R.id.tuji_type2_layout, "3评");
        assertLayout(Galleries.row(list, 3), R.id.tuji_iv0, null); // 评论数为空
    }

    /** The row shows only the layout of its type, and the comment count when there is one. */
    static void assertLayout(View row, int shown, String count) {
        // Exactly one of the three layout ids is VISIBLE, the one expected for the row's type; the
        // other two must be GONE.
        for (int id : new int[] {R.id.tuji_iv0, R.id.tuji_type1_layout, R.id.tuji_type2_layout}) {
            assertEquals(id == shown ? View.VISIBLE : View.GONE, row.findViewById(id).getVisibility());
        }
        View replies = row.findViewById(R.id.tuji_reply_count_text);
        // A null count expects the count view GONE; otherwise it must be VISIBLE with exactly that
        // text, for example "12评".
        assertEquals(count == null ? View.GONE : View.VISIBLE, replies.getVisibility());
        if (count != null) {
            assertEquals(count, ((android.widget.TextView) replies).getText().toString());
        }
    }

    /** A finger drags the list down from its top and lets go. */
    static void pull(ListView list) {
        // DOWN at y=10, then nine MOVE events at y=60, 110, ..., 460, each timed y ms after the
        // down. An UP follows at 500 ms, so the drag covers 450 px down from near the top.
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 60; y <= 460; y += 50) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, 100, 460, 0));
        // Lets the work the gesture posted run before the caller checks the list.
        Screens.idle();
    }

    /** The host's part of losing the network: no active network; returns the one there was. */
    static NetworkInfo offline() {
        // The active network is read before AppStart.offline so it can still be returned.
        NetworkInfo network = connectivity().getActiveNetworkInfo();
        AppStart.offline();
        return network;
    }

    /** The host's part of the network coming back. */
    static void online(NetworkInfo network) {
        // Only the connectivity manager's active network is set back, to the NetworkInfo kept by
        // offline.
        shadowOf(connectivity()).setActiveNetworkInfo(network);
    }

    static ConnectivityManager connectivity() {
        return (ConnectivityManager) CBH21Application.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
    }
}
