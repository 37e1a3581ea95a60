/*
 * Opens the market tab, switches its radio tabs and checks each tab's list through the requests
 * logged since a mark and through the texts shown. Both exchange tabs use stocksDetailsList and
 * are told apart by type, so their requests are counted in one sequence across both tabs. The 大盘
 * tab uses marketAndHongKongList and has two pages. The offline test opens the market before going
 * offline, so that only the tabs' own loads fail.
 */
package com.galvirel.cbh21mobile.ui.hangqing;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.galvirel.cbh21mobile.AppStart;
import com.galvirel.cbh21mobile.AppTestRunner;
import com.galvirel.cbh21mobile.R;
import com.galvirel.cbh21mobile.TabHostShadow;
import com.galvirel.cbh21mobile.ui.common.view.PullToRefreshScrollListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.concurrent.Callable;

import stubserver.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The market tab's lists: Shanghai A and Shenzhen A (沪A, 深A), and indices with Hong Kong (大盘).
 * The host is a tall phone, so that a whole page fits and a pull at the list's end reaches the next page.
 */
@RunWith(AppTestRunner.class)
@Config(shadows = TabHostShadow.class, qualifiers = "w360dp-h1200dp")
public class MarketListsTest {

    /**
     * Set by each test through Market.open and destroyed by leave.
     */
    private ActivityController<MarketActivity> market;

    @After
    public void leave() {
        market.pause().stop().destroy();
    }

    /** Taps a tab of the market screen; its list (the one fragment view in the container). */
    private View tab(int radio) {
        // The click swaps the fragment inside container, so the view returned holds the chosen
        // tab's list.
        market.get().findViewById(radio).performClick();
        return market.get().findViewById(R.id.container);
    }

    private static ListView list(View tab) {
        return ((PullToRefreshScrollListView) tab.findViewById(R.id.scroll_list)).getRefreshableView();
    }

    @Test
    public void exchangeTabsListTheirOwnSharesSortedPagedAndRefreshed() throws Exception {
        market = Market.open();
        int mark = ApiServer.LOG.size();
        View sh = tab(R.id.sh);
        String first = Market.await("stocksDetailsList", mark, 1);
        // 沪A's first load sends no element, so the rows come in the server's own order and show
        // only that exchange's shares: 浦发银行, never 万科A.
        assertTrue(first, first.contains("type=2") && first.contains("page=1") && !first.contains("element"));
        String shown = Market.awaitShown(list(sh), "浦发银行 600000 8.02 2.17% 0.17 5200.00万 4.15亿 8.05 7.80 0.18% 6.42");
        assertFalse(shown, shown.contains("万科A"));

        sh.findViewById(R.id.indicator2).performClick(); // 涨跌幅, highest first
        String sorted = Market.await("stocksDetailsList", mark, 2);
        assertTrue(sorted, sorted.contains("element=changeRate") && sorted.contains("orderBy=0"));
        // Change rate highest first brings 中信证券 at 5.54% into view.
        Market.awaitShown(list(sh), "中信证券 600030 22.48 5.54%");
        Market.pull(sh.findViewById(R.id.scroll_list), false);
        assertTrue(Market.await("stocksDetailsList", mark, 3).contains("page=2"));
        // Page 2 ends the descending order with 中国平安 at -3.25%.
        Market.awaitShown(list(sh), "中国平安 601318 44.12 -3.25%");
        // A pull down from the top asks for page 1 again, keeping the chosen sort.
        Market.pull(sh.findViewById(R.id.scroll_list), true);
        String refresh = Market.await("stocksDetailsList", mark, 4);
        assertTrue(refresh, refresh.contains("page=1") && refresh.contains("element=changeRate"));
        Market.awaitShown(list(sh), "中信证券 600030 22.48 5.54%");

        View shzh = tab(R.id.shzh);
        // Switching to 深A is the fifth request since the mark, sent with type=1.
        assertTrue(Market.await("stocksDetailsList", mark, 5).contains("type=1"));
        shown = Market.awaitShown(list(shzh), "万科A 000002 9.31 -5.00% -0.49 8800.00万 8.30亿");
        assertFalse(shown, shown.contains("浦发银行"));
        // 最新, then 换手率, then 最新 again: a column left starts over from highest first
        int[] columns = {R.id.indicator1, R.id.indicator8, R.id.indicator1};
        String[] firstRows = {"宁德时代 300750", "万科A 000002", "宁德时代 300750"};
        // Each tap is awaited as request 6, 7 or 8 before its first row is checked, so a row left
        // from an older sort cannot pass.
        for (int i = 0; i < 3; i++) {
            shzh.findViewById(columns[i]).performClick();
            Market.await("stocksDetailsList", mark, 6 + i);
            Market.awaitFirst(list(shzh), firstRows[i]);
        }
        // Index 7 is the eighth request, the second tap on 最新, which must start over at orderBy=0
        // instead of flipping to 1.
        String again = AppStart.requests("stocksDetailsList", mark).get(7);
        assertTrue(again, again.contains("element=newestValue") && again.contains("orderBy=0"));
    }

    @Test
    public void dapanListsIndicesAndHongKongRowsAsTheServerShowsThem() throws Exception {
        market = Market.open();
        int mark = ApiServer.LOG.size();
        View dapan = tab(R.id.dapan);
        String first = Market.await("marketAndHongKongList", mark, 1);
        // The 大盘 tab sends type=0 and starts at page 1.
        assertTrue(first, first.contains("type=0") && first.contains("page=1"));
        // The index row ends in four -- as the server gives them, while Hong Kong rows carry
        // values in those columns.
        Market.awaitShown(list(dapan), "上证指数 000001 3142.86 0.72% 22.36 2.85亿 3120.00亿 3150.10 3110.35 -- -- -- --");
        Market.awaitShown(list(dapan), "恒生指数 HSI 17995.68 0.82% 145.48");

        Market.pull(dapan.findViewById(R.id.scroll_list), false);
        assertTrue(Market.await("marketAndHongKongList", mark, 2).contains("page=2"));
        Market.awaitShown(list(dapan),
                "汇丰控股 00005 61.90 -0.72% -0.45 2100.00万 13.00亿 62.50 61.70 0.11% 10.49 11699.10亿 11699.10亿");
        // the last page offers no pull-up
        Market.pull(dapan.findViewById(R.id.scroll_list), false);
        // No request can be awaited here, so a fixed pause gives a stray page-3 request time to be
        // logged before the count is checked.
        Thread.sleep(300);
        assertEquals(2, AppStart.requests("marketAndHongKongList", mark).size());
    }

    @Test
    public void withoutNetworkEachListSaysLoadFailed() throws Exception {
        market = Market.open();
        Market.offline(new Callable<Void>() {
            public Void call() throws Exception {
                // Both tabs are opened in turn inside one offline block, and each waits for its
                // own endpoint's failure before its list is checked.
                for (int radio : new int[] {R.id.sh, R.id.dapan}) {
                    ListView list = list(tab(radio));
                    Market.awaitFailures(radio == R.id.sh ? "stocksDetailsList" : "marketAndHongKongList");
                    assertEquals(0, list.getAdapter().getCount());
                    assertEquals("加载失败", ((TextView) list.getEmptyView()).getText().toString());
                }
                return null;
            }
        });
    }
}
