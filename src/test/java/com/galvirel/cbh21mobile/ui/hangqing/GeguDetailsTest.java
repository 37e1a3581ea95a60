/*
 * Drives the full list of risers or fallers, opened by one of the overview's two "more" buttons,
 * and checks each step twice: by the requests in ApiServer's log and by the rows, read both as the
 * adapter's StockDetailsInfo items and as drawn text. The first test covers three things: sorting
 * by a tapped column, paging with its page toast, and a horizontal scroll of the header carried
 * into a row. The second sets Stocks.trading so that the shown rows are refreshed through
 * stockListRefresh. The third checks that failed pulls made offline keep the loaded page.
 * Stocks.trading is static state shared with other tests, so leave resets it.
 */
package com.galvirel.cbh21mobile.ui.hangqing;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ListView;
import android.widget.TextView;

import com.galvirel.cbh21mobile.AppTestRunner;
import com.galvirel.cbh21mobile.R;
import com.galvirel.cbh21mobile.TabHostShadow;
import com.galvirel.cbh21mobile.Waits;
import com.galvirel.cbh21mobile.ui.common.view.PullToRefreshScrollListView;
import com.galvirel.cbh21mobile.ui.hangqing.entity.StockDetailsInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import stubserver.ApiServer;
import stubserver.Stocks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The full list of rising or falling stocks (沪深A股), opened by "more" of the overview. The host is a tall
 * phone, so that a whole page fits and a pull at the list's end reaches the next page.
 */
@RunWith(AppTestRunner.class)
@Config(shadows = TabHostShadow.class, qualifiers = "w360dp-h1200dp")
public class GeguDetailsTest {

    private ActivityController<MarketActivity> market;
    private ActivityController<GeguDetailsActivity> gegu;

    @After
    public void leave() {
        // Reset in @After so that it runs even when a trading test fails and no later test starts
        // out trading.
        Stocks.trading = false;
        gegu.pause().stop().destroy();
        market.pause().stop().destroy();
    }

    /**
     * moreButton picks the list: go_up_more opens the risers and jump_more the fallers, which pass
     * state 0 and 1 as MarketOverviewTest checks.
     */
    private GeguDetailsActivity open(int moreButton) throws Exception {
        market = Market.open();
        market.get().findViewById(moreButton).performClick();
        gegu = Market.next(market.get(), GeguDetailsActivity.class);
        return gegu.get();
    }

    /**
     * Reads the adapter's item rather than the drawn row, so the values are the ones the screen
     * holds, before formatting into views.
     */
    private static StockDetailsInfo row(ListView list, int i) {
        return (StockDetailsInfo) list.getAdapter().getItem(i);
    }

    @Test
    public void sortsByTheTappedColumnPagesAndScrollsColumnsTogether() throws Exception {
        int mark = ApiServer.LOG.size();
        GeguDetailsActivity gegu = open(R.id.jump_more);
        ListView list = ((PullToRefreshScrollListView) gegu.findViewById(R.id.scroll_list)).getRefreshableView();
        String first = Market.await("stocksDetailsList", mark, 1);
        // The fallers open by change rate with orderBy=1, lowest first, which makes 万科A at -5.00%
        // row 0.
        assertTrue(first, first.contains("element=changeRate") && first.contains("orderBy=1") && first.contains("type=3"));
        Market.awaitRows(list);
        assertEquals("万科A", row(list, 0).marketName);
        assertEquals("-5.00%", row(list, 0).changeRate);
        // The toast reports three pages in all, with page 1 shown.
        assertEquals("共3页，第1页", ShadowToast.getTextOfLatestToast());

        // 成交额: first tap largest first, second tap smallest first
        gegu.findViewById(R.id.indicator5).performClick();
        Market.await("stocksDetailsList", mark, 2);
        Market.awaitFirst(list, "宁德时代 300750 201.88 6.25% 11.88 2800.00万 56.00亿");
        gegu.findViewById(R.id.indicator5).performClick();
        String third = Market.await("stocksDetailsList", mark, 3);
        // The second tap flips the same column to orderBy=1, lowest first, so 浦发银行 with 4.15亿
        // leads, where 宁德时代 with 56.00亿 led after the first tap.
        assertTrue(third, third.contains("element=amount") && third.contains("orderBy=1"));
        Market.awaitFirst(list, "浦发银行 600000 8.02 2.17% 0.17 5200.00万 4.15亿");

        // pull up: next page
        Market.pull(gegu.findViewById(R.id.scroll_list), false);
        String fourth = Market.await("stocksDetailsList", mark, 4);
        // Page 2 keeps the amount sort, and the toast moves on to page 2 of 3.
        assertTrue(fourth, fourth.contains("page=2") && fourth.contains("element=amount"));
        Market.awaitFirst(list, "美的集团 000333 63.20 1.28% 0.80 2100.00万 13.30亿");
        assertEquals("共3页，第2页", ShadowToast.getTextOfLatestToast());

        // the header scrolls the rows' columns with it
        gegu.findViewById(R.id.indicator_scroll).scrollTo(200, 0);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // the host's part: a phone draws a frame, which runs the rows' smooth scroll
        View screen = gegu.getWindow().getDecorView();
        screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
        HorizontalScrollView rowColumns = (HorizontalScrollView) list.getChildAt(1).findViewById(R.id.item_scroll);
        // The row's own columns must sit at the same 200 pixels the header was scrolled to.
        assertEquals(200, rowColumns.getScrollX());
    }

    @Test
    public void whileTradingTheShownRowsAreRefreshedAndStayFormatted() throws Exception {
        Stocks.trading = true;
        GeguDetailsActivity gegu = open(R.id.go_up_more);
        final ListView list = ((PullToRefreshScrollListView) gegu.findViewById(R.id.scroll_list)).getRefreshableView();
        Market.awaitRows(list);
        final StockDetailsInfo before = row(list, 0);
        // The mark is taken after the first page arrived, so only the refresh requests that follow
        // it are counted.
        int mark = ApiServer.LOG.size();
        String refresh = Market.await("stockListRefresh", mark, 1);
        // The refresh names the five shown stocks in their shown order and repeats the risers'
        // sort, change rate with orderBy=0.
        assertTrue(refresh, refresh.contains("list=300750,600030,000858,600519,600000")
                && refresh.contains("element=changeRate") && refresh.contains("orderBy=0"));
        Waits.until("the refreshed rows", new Callable<Boolean>() {
            public Boolean call() {
                // Compared by identity: the wait ends once row 0 is a different object from the
                // one held before the refresh.
                return row(list, 0) != before;
            }
        });
        // The refreshed row must keep the first load's formats: percents with two decimals and
        // sizes in 万 and 亿.
        assertEquals("宁德时代 6.25% 2800.00万 56.00亿 0.73% 8880.76亿", row(list, 0).marketName + " "
                + row(list, 0).changeRate + " " + row(list, 0).total + " " + row(list, 0).amount + " "
                + row(list, 0).handoff + " " + row(list, 0).totalValue);
    }

    @Test
    public void aFailedPullUpSaysSoAndKeepsThePage() throws Exception {
        final GeguDetailsActivity gegu = open(R.id.jump_more);
        final ListView list = ((PullToRefreshScrollListView) gegu.findViewById(R.id.scroll_list)).getRefreshableView();
        Market.awaitRows(list);
        Market.offline(new Callable<Void>() {
            public Void call() throws Exception {
                // Pulling up offline asks for page 2, which fails.
                Market.pull(gegu.findViewById(R.id.scroll_list), false);
                Market.awaitFailures("stocksDetailsList");
                // a failed pull-down on page 1 keeps page 1 too
                Market.FAILED.clear();
                Market.pull(gegu.findViewById(R.id.scroll_list), true);
                Market.awaitFailures("stocksDetailsList");
                return null;
            }
        });
        // After both failures the empty view carries the failure text, while the adapter still
        // holds page 1 with 万科A first.
        assertEquals("加载失败", ((TextView) list.getEmptyView()).getText().toString());
        assertEquals("万科A", row(list, 0).marketName);
        int mark = ApiServer.LOG.size();
        Market.pull(gegu.findViewById(R.id.scroll_list), false);
        // Back online, a pull up asks for page 2 again, so neither failure moved the page count.
        String again = Market.await("stocksDetailsList", mark, 1);
        assertTrue(again, again.contains("page=2"));
    }
}
