/*
 * Robolectric tests of the watch-list screen. Each starts from freshInstall, seeds the saved-stock
 * database or the account preferences, and opens OptionalActivity through watchList. Each then
 * checks the shown codes against stub-server data and the selfMarketIndexList requests recorded by
 * AppStart. Waits on the screen go through answered, until and idle.
 */
package com.galvirel.cbh21mobile.ui.zixuan;

import com.galvirel.cbh21mobile.AppTestRunner;
import com.galvirel.cbh21mobile.CBH21Application;
import com.galvirel.cbh21mobile.R;
import com.galvirel.cbh21mobile.TabHostShadow;
import com.galvirel.cbh21mobile.ui.common.db.SelfStockDBHelper;
import com.galvirel.cbh21mobile.ui.hangqing.entity.StockDetailsInfo;
import com.galvirel.cbh21mobile.util.SharedPreferencesUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import stubserver.Stocks;

import static com.galvirel.cbh21mobile.AppStart.requests;
import static com.galvirel.cbh21mobile.ui.zixuan.Zixuan.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The watch-list tab (OptionalActivity): quotes of the saved stocks, sorting, the user's list. */
@RunWith(AppTestRunner.class)
@Config(shadows = TabHostShadow.class)
public class WatchListTest {

    /**
     * Runs before every test, so no test sees saved stocks or a token left by an earlier one.
     */
    @Before
    public void fresh() throws Exception {
        freshInstall();
    }

    /** Saves twelve shares without logging in (as the search screen saves them), the last saved newest. */
    private static List<String> saveTwelve() throws Exception {
        SelfStockDBHelper saved = SelfStockDBHelper.getInstance(CBH21Application.getInstance());
        List<String> newestFirst = new ArrayList<>();
        for (Map<String, String> row : Stocks.all()) {
            // Only type "1" rows outside the "hk" market are taken, and once twelve are saved the
            // remaining rows are skipped.
            if ("1".equals(row.get("type")) && !"hk".equals(row.get("market")) && newestFirst.size() < 12) {
                StockDetailsInfo info = new StockDetailsInfo();
                info.marketId = row.get("code");
                info.marketName = row.get("name");
                info.type = 1;
                // latestTime rises from 1000 to 1011, so the last stock saved has the highest
                // time. Prepending each code mirrors that: saving A, B, C gives [C, B, A].
                info.latestTime = 1000 + newestFirst.size();
                saved.update(info);
                newestFirst.add(0, row.get("code"));
            }
        }
        return newestFirst;
    }

    @Test
    public void savedStocksShowQuotesSortedByAColumn() throws Exception {
        final List<String> saved = saveTwelve();
        OptionalActivity list = watchList();
        // the twelve rows, newest saved first, each with its quote
        assertEquals(saved, codes(list));
        StockDetailsInfo first = (StockDetailsInfo) rows(list).getAdapter().getItem(0);
        Map<String, String> quote = Stocks.byCode(first.marketId);
        assertEquals(quote.get("price"), first.newestValue);
        // The row's changeRate is the stub quote's rate as text with "%" appended, and newestValue
        // is the stub's price unchanged.
        assertEquals(Stocks.text(Stocks.changeRate(quote)) + "%", first.changeRate);

        // the change-rate header (shown as the default order, highest first): lowest first
        int before = requests("selfMarketIndexList").size();
        tap(list.findViewById(R.id.indicator2));
        answered("selfMarketIndexList", before);
        List<String> byChange = new ArrayList<>(saved);
        // Ascending by BigDecimal compareTo. Collections.sort is stable, so equal rates keep their
        // saved order.
        Collections.sort(byChange, new Comparator<String>() {
            public int compare(String a, String b) {
                return rate(a).compareTo(rate(b));
            }
        });
        assertEquals(byChange, codes(list));
        // The pattern accepts element and orderBy in either order within the request.
        assertTrue(requests("selfMarketIndexList").get(before).matches(".*(element=changeRate.*orderBy=1|orderBy=1.*element=changeRate).*"));
    }

    /**
     * Wraps the checked exception because Comparator.compare cannot throw one.
     */
    private static BigDecimal rate(String code) {
        try {
            return Stocks.changeRate(Stocks.byCode(code));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void aSignedInUsersListComesFromTheServerOverTheCopyOnThePhone() throws Exception {
        logIn();
        // 601318 is saved on the phone but is missing from the expected codes, so the shown list
        // must be the server's alone.
        StockDetailsInfo older = new StockDetailsInfo();
        older.marketId = "601318";
        older.type = 1;
        SelfStockDBHelper.getInstance(CBH21Application.getInstance()).update(older);
        final OptionalActivity list = watchList();
        until("the user's list", new Callable<Boolean>() {
            public Boolean call() {
                idle();
                List<String> shown = new ArrayList<>(codes(list));
                // Sorted before comparing because only the set of codes is checked, not their
                // order.
                Collections.sort(shown);
                return shown.equals(java.util.Arrays.asList("000001", "600000", "600036"));
            }
        });
    }

    @Test
    public void anExpiredTokenLogsOutAndTheSavedListIsShown() throws Exception {
        saveTwelve();
        SharedPreferencesUtil account = new SharedPreferencesUtil(CBH21Application.getInstance(), "account_info");
        // Stores a token that the test expects the server to refuse.
        account.putString("user_token", "tk-expired");
        final OptionalActivity list = watchList();
        until("the list again without the token", new Callable<Boolean>() {
            public Boolean call() {
                idle();
                // A second list request shows the screen asked again after the token was cleared.
                return requests("selfMarketIndexList").size() >= 2 && codes(list).size() == 12;
            }
        });
        assertEquals("登录已失效，请重新登录", ShadowToast.getTextOfLatestToast());
        assertEquals("", CBH21Application.getInstance().getToken());
        // "_tk=" followed directly by a comma or closing brace means the second request carried an
        // empty token.
        assertTrue(requests("selfMarketIndexList").get(1).matches(".*_tk=[,}].*"));
    }
}
