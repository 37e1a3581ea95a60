/*
 * Checks the market tab's overview through five things: the index cells and four top lists with
 * their "more" buttons, polling while Stocks.trading is set, taps on a row and on an index cell,
 * the search button, and the offline case. Activities the screen starts are read back from
 * Robolectric's record of the next started intent and are never built; only the market itself is
 * built, by Market.open. leave resets Stocks.trading and destroys the market only if a test got as
 * far as opening it.
 */
package com.galvirel.cbh21mobile.ui.hangqing;

import android.content.Intent;
import android.os.Looper;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioButton;

import com.galvirel.cbh21mobile.AppStart;
import com.galvirel.cbh21mobile.AppTestRunner;
import com.galvirel.cbh21mobile.R;
import com.galvirel.cbh21mobile.TabHostShadow;
import com.galvirel.cbh21mobile.ui.hangqing.entity.StockDetailsInfo;
import com.galvirel.cbh21mobile.ui.zixuan.OptionalDetailActivity;
import com.galvirel.cbh21mobile.ui.zixuan.OptionalSearchActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.concurrent.Callable;

import stubserver.ApiServer;
import stubserver.Stocks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The market tab (MarketActivity) and its overview (综合, ZongHeFragment). */
@RunWith(AppTestRunner.class)
@Config(shadows = TabHostShadow.class)
public class MarketOverviewTest {

    private ActivityController<MarketActivity> market;

    @After
    public void leave() {
        Stocks.trading = false;
        // market stays null when Market.open threw, so the teardown skips it rather than failing
        // on null.
        if (market != null) {
            market.pause().stop().destroy();
        }
    }

    @Test
    public void showsIndicesAndTopListsAndMoreOpensTheFullLists() throws Exception {
        market = Market.open();
        MarketActivity screen = market.get();
        // Both lists load separately, so each is awaited before the container's texts are read.
        Market.awaitRows((ListView) screen.findViewById(R.id.jump5_listview));
        Market.awaitRows((ListView) screen.findViewById(R.id.go_up_listview));
        String shown = Market.awaitShown(screen.findViewById(R.id.container), "上证指数");
        assertTrue(shown, shown.contains("上证指数 3142.860 22.36(0.72%) 深证成指 9980.120 -45.18(-0.45%)"));
        assertTrue(shown, shown.contains("涨幅榜 更多 宁德时代 300750 201.88 6.25% 11.88 中信证券"));
        assertTrue(shown, shown.contains("跌幅榜 更多 万科A 000002 9.31 -5.00% -0.49 海康威视"));
        assertTrue(shown, shown.contains("5分钟涨幅榜 更多 宁德时代 300750 201.88 1.85% 3.67"));
        assertTrue(shown, shown.contains("5分钟跌幅榜 更多 海康威视 002415 30.02 -1.32% -0.40"));
        // 格力电器 at 0.00% is neither a riser nor a faller, so it appears in none of the four lists.
        assertFalse("unchanged 格力电器 is in no list: " + shown, shown.contains("格力电器"));

        int[] buttons = {R.id.go_up_more, R.id.jump_more, R.id.go_up_more5, R.id.jump5_more};
        Class<?>[] opens = {GeguDetailsActivity.class, GeguDetailsActivity.class, FiveMinStockActivity.class,
                FiveMinStockActivity.class};
        // Each button's intent is checked but not started; the risers' buttons pass state 0 and
        // the fallers' pass 1, which is i % 2 in this order.
        for (int i = 0; i < buttons.length; i++) {
            screen.findViewById(buttons[i]).performClick();
            Intent more = shadowOf(screen).getNextStartedActivity();
            assertEquals(opens[i].getName(), more.getComponent().getClassName());
            assertEquals(i % 2, more.getIntExtra("state", -1));
        }
        int mark = ApiServer.LOG.size();
        // dp_more stays on this screen: it checks the 大盘 radio, whose tab then loads
        // marketAndHongKongList.
        screen.findViewById(R.id.dp_more).performClick();
        assertTrue(((RadioButton) screen.findViewById(R.id.dapan)).isChecked());
        Market.await("marketAndHongKongList", mark, 1);
    }

    @Test
    public void pollsWhileTheServerAsksAndStopsWhenItNoLongerDoes() throws Exception {
        // Set before opening so that the first changeList answer asks for another poll.
        Stocks.trading = true;
        int mark = ApiServer.LOG.size();
        market = Market.open();
        Market.awaitRows((ListView) market.get().findViewById(R.id.go_up_listview));
        Stocks.trading = false; // the first answer asked for another poll, the next one does not
        Market.await("changeList", mark, 2);
        // Eleven seconds of idling in 100 ms steps lets any posted poll run, so a third changeList
        // in that span would fail the count.
        long end = System.currentTimeMillis() + 11000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        // Exactly two: the first load and the one poll that answer asked for.
        assertEquals(2, AppStart.requests("changeList", mark).size());
    }

    @Test
    public void aRowOpensTheStockDetailAndSearchOpensTheSearch() throws Exception {
        market = Market.open();
        MarketActivity screen = market.get();
        ListView falling = (ListView) screen.findViewById(R.id.jump_listview);
        GridView indices = (GridView) screen.findViewById(R.id.dp_gridview);
        Market.awaitRows(falling);
        Market.awaitShown(indices, "上证指数");

        // Row 1 of the fallers is 海康威视; the detail receives all five rows plus the tapped
        // position.
        falling.performItemClick(falling.getChildAt(1), 1, 1);
        Intent detail = shadowOf(screen).getNextStartedActivity();
        assertEquals(OptionalDetailActivity.class.getName(), detail.getComponent().getClassName());
        @SuppressWarnings("unchecked")
        List<StockDetailsInfo> rows = (List<StockDetailsInfo>) detail.getSerializableExtra("market");
        int position = detail.getIntExtra("position", -1);
        assertEquals(5, rows.size());
        assertEquals("002415 海康威视 1", rows.get(position).marketId + " " + rows.get(position).marketName + " "
                + rows.get(position).type);

        // An index cell passes its rows the same way, with type 0 where the share above had type
        // 1.
        indices.performItemClick(indices.getChildAt(0), 0, 0);
        detail = shadowOf(screen).getNextStartedActivity();
        rows = (List<StockDetailsInfo>) detail.getSerializableExtra("market");
        assertEquals("000001 上证指数 0", rows.get(0).marketId + " " + rows.get(0).marketName + " " + rows.get(0).type);

        // right_btn is the search button and starts OptionalSearchActivity.
        screen.findViewById(R.id.right_btn).performClick();
        assertEquals(OptionalSearchActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withoutNetworkTheListsStayEmptyAndAnIndexCellOpensNothing() throws Exception {
        Market.offline(new Callable<Void>() {
            public Void call() throws Exception {
                // The market is opened inside the block, so its three overview loads all fail.
                market = Market.open();
                final ListView rising = (ListView) market.get().findViewById(R.id.go_up_listview);
                Market.awaitFailures("marketIndexList", "changeList", "fiveMinuteChangeIndex");
                assertEquals(0, rising.getAdapter().getCount());
                GridView indices = (GridView) market.get().findViewById(R.id.dp_gridview);
                // With no index data loaded, tapping the first cell starts no activity.
                indices.performItemClick(indices.getChildAt(0), 0, 0);
                assertNull(shadowOf(market.get()).getNextStartedActivity());
                return null;
            }
        });
    }
}
