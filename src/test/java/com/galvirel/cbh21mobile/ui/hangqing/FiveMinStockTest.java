/*
 * Drives the five-minute movers screen the way a user reaches it: Market.open starts the market
 * tab, the five-minute fallers' "more" is tapped, and Market.next starts the activity that tap
 * asked for. Both controllers are kept so that leave can tear them down. One test follows the
 * fiveMinuteChangeList requests logged since a mark through three steps, checking the rows shown
 * after each: the first load, a column tap and a pull for page 2. The other test runs inside
 * Market.offline and checks the empty list's failure text.
 */
package com.galvirel.cbh21mobile.ui.hangqing;

import android.widget.ListView;
import android.widget.TextView;

import com.galvirel.cbh21mobile.AppTestRunner;
import com.galvirel.cbh21mobile.R;
import com.galvirel.cbh21mobile.TabHostShadow;
import com.galvirel.cbh21mobile.ui.common.pulltorefresh.PullToRefreshListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.concurrent.Callable;

import stubserver.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The five-minute movers (五分钟涨跌幅排行), opened by "more" of the overview's five-minute lists.
 * The host is a tall phone, so that a whole page fits and a pull at the list's end reaches the next page.
 */
@RunWith(AppTestRunner.class)
@Config(shadows = TabHostShadow.class, qualifiers = "w360dp-h1200dp")
public class FiveMinStockTest {

    /**
     * Both fields are set only by open, and leave destroys both, so every test must call open
     * first.
     */
    private ActivityController<MarketActivity> market;
    private ActivityController<FiveMinStockActivity> five;

    @After
    public void leave() {
        five.pause().stop().destroy();
        market.pause().stop().destroy();
    }

    private FiveMinStockActivity open() throws Exception {
        market = Market.open();
        // jump5_more is the fallers' button; MarketOverviewTest checks that it starts
        // FiveMinStockActivity with state 1.
        market.get().findViewById(R.id.jump5_more).performClick();
        // Market.next fails unless the started intent names FiveMinStockActivity, then builds the
        // screen from that intent so its extras reach it.
        five = Market.next(market.get(), FiveMinStockActivity.class);
        return five.get();
    }

    @Test
    public void listsTheFallersOfFiveMinutesSortedAndPaged() throws Exception {
        // Market.await counts only requests logged after this size, so the first, second and third
        // fiveMinuteChangeList calls are this test's own.
        int mark = ApiServer.LOG.size();
        FiveMinStockActivity screen = open();
        ListView list = ((PullToRefreshListView) screen.findViewById(R.id.scroll_list)).getRefreshableView();
        String first = Market.await("fiveMinuteChangeList", mark, 1);
        // The fallers open by change rate with orderBy=1, lowest first, so 海康威视 at -1.32% comes
        // before 万科A at -0.95%.
        assertTrue(first, first.contains("element=changeRate") && first.contains("orderBy=1") && first.contains("page=1"));
        String shown = Market.awaitShown(list, "海康威视");
        assertTrue(shown, shown.startsWith("海康威视 002415 30.02 -1.32% -0.40 万科A 000002 9.31 -0.95% -0.09"));
        Market.awaitShown(screen.findViewById(R.id.title_bar), "跌幅榜");
        Market.awaitShown(screen.findViewById(R.id.shh_value), "3142.860  22.36");
        Market.awaitShown(screen.findViewById(R.id.shzh_value), "9980.120  -45.18");

        screen.findViewById(R.id.indicator1).performClick(); // 最新, highest first
        String sorted = Market.await("fiveMinuteChangeList", mark, 2);
        assertTrue(sorted, sorted.contains("element=newestValue") && sorted.contains("orderBy=0"));
        Market.awaitShown(list, "贵州茅台 600519 1725.50 0.41% 7.05 宁德时代");

        // A drag upward from the list's middle by half its height pulls at the list's end, since
        // the tall host already shows the whole first page.
        Market.pull(screen.findViewById(R.id.scroll_list), false);
        String next = Market.await("fiveMinuteChangeList", mark, 3);
        // Page 2 keeps the column chosen last, so the sort carries over across pages.
        assertTrue(next, next.contains("page=2") && next.contains("element=newestValue"));
        Market.awaitShown(list, "格力电器 000651 38.90 0.00% 0.00");
    }

    @Test
    public void withoutNetworkItSaysLoadFailed() throws Exception {
        // Every connection fails after half a second, and the screen is opened inside the block so
        // that its first load is the one that fails.
        Market.offline(new Callable<Void>() {
            public Void call() throws Exception {
                FiveMinStockActivity screen = open();
                Market.awaitFailures("fiveMinuteChangeList");
                ListView list = ((PullToRefreshListView) screen.findViewById(R.id.scroll_list)).getRefreshableView();
                // Nothing arrived, so the adapter is empty and the empty view carries the failure
                // text.
                assertEquals(0, list.getAdapter().getCount());
                assertEquals("加载失败", ((TextView) list.getEmptyView()).getText().toString());
                return null;
            }
        });
    }
}
