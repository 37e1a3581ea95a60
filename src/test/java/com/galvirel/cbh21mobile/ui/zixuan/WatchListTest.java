package com.galvirel.cbh21mobile.ui.zixuan;

import android.view.View;

import com.galvirel.cbh21mobile.AppTestRunner;
import com.galvirel.cbh21mobile.CBH21Application;
import com.galvirel.cbh21mobile.R;
import com.galvirel.cbh21mobile.TabHostShadow;
import com.galvirel.cbh21mobile.ui.common.db.SelfStockDBHelper;
import com.galvirel.cbh21mobile.ui.hangqing.entity.StockDetailsInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Map;

import stubserver.Stocks;

import static com.galvirel.cbh21mobile.ui.zixuan.Zixuan.*;
import static org.junit.Assert.assertEquals;

/** The watch-list tab (OptionalActivity): quotes of the saved stocks, sorting, paging, the user's list. */
@RunWith(AppTestRunner.class)
@Config(shadows = TabHostShadow.class)
public class WatchListTest {

    @Before
    public void fresh() throws Exception {
        freshInstall();
    }

    @Test
    public void savedStocksShowQuotesPageAndSort() throws Exception {
        // twelve stocks saved without logging in, the newest first
        SelfStockDBHelper saved = SelfStockDBHelper.getInstance(CBH21Application.getInstance());
        long time = 1000;
        for (Map<String, String> row : Stocks.all()) {
            if ("1".equals(row.get("type")) && !"hk".equals(row.get("market")) && time < 1012) {
                StockDetailsInfo info = new StockDetailsInfo();
                info.marketId = row.get("code");
                info.marketName = row.get("name");
                info.type = 1;
                info.latestTime = time++;
                saved.update(info);
            }
        }
        OptionalActivity list = watchList();
        System.out.println(codes(list));
        System.out.println(requests("selfMarketIndexList"));
        View pull = list.findViewById(R.id.scroll_list);
        System.out.println("size " + pull.getWidth() + "x" + pull.getHeight());
        rows(list).setSelection(9);
        idle();
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        System.out.println("last " + rows(list).getLastVisiblePosition() + " first " + rows(list).getFirstVisiblePosition());
        int before = requests("selfMarketIndexList").size();
        drag(pull, pull.getWidth() / 2f, pull.getHeight() - 10, 10);
        Thread.sleep(1000);
        idle();
        System.out.println(requests("selfMarketIndexList").size() - before);
        System.out.println(requests("selfMarketIndexList"));
        System.out.println(codes(list));
    }
}
