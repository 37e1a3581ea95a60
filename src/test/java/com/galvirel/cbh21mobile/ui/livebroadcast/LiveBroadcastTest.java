package com.galvirel.cbh21mobile.ui.livebroadcast;

import android.content.Intent;
import android.widget.ListView;

import com.galvirel.cbh21mobile.AppStart;
import com.galvirel.cbh21mobile.AppTestRunner;
import com.galvirel.cbh21mobile.R;
import com.galvirel.cbh21mobile.TabHostShadow;
import com.galvirel.cbh21mobile.Waits;
import com.galvirel.cbh21mobile.ui.common.MainActivity;
import com.galvirel.cbh21mobile.ui.common.pulltorefresh.PullToRefreshListView;
import com.galvirel.cbh21mobile.ui.xinwen.NewsDetailActivity;
import com.galvirel.cbh21mobile.ui.xinwen.entity.LiveBroadcastItem;
import com.galvirel.cbh21mobile.ui.xinwen.entity.NewsEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Job 6 of the start: the live tab, newest first, pull for newer, load older, an item opens its article. */
@RunWith(AppTestRunner.class)
@Config(shadows = TabHostShadow.class)
public class LiveBroadcastTest {

    @Test
    public void liveListShowsNewestFirstLoadsOlderAndOpensAnArticle() throws Exception {
        MainActivity main = AppStart.main();
        LiveBroadcastActivity live = (LiveBroadcastActivity) AppStart.tab(main, R.id.main_live_layout);
        final PullToRefreshListView pull = (PullToRefreshListView) live.findViewById(R.id.scroll_list);
        final ListView list = pull.getRefreshableView();
        Waits.until("the first page", new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter() != null && list.getAdapter().getCount() == 5;
            }
        });
        assertEquals("1765600000", ((LiveBroadcastItem) list.getItemAtPosition(0)).addtime);

        // 下拉：没有更新的条目，列表不变
        pull.setRefreshing();
        Waits.until("the pull to finish", new Callable<Boolean>() {
            public Boolean call() {
                return !pull.isRefreshing();
            }
        });
        assertEquals(5, list.getAdapter().getCount());

        // 上拉：加载更早的条目，追加在后
        pull.setMode(com.galvirel.cbh21mobile.ui.common.pulltorefresh.PullToRefreshBase.Mode.PULL_FROM_END);
        pull.setRefreshing();
        Waits.until("the older page", new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getCount() == 8;
            }
        });
        assertEquals("1765595800", ((LiveBroadcastItem) list.getItemAtPosition(7)).addtime);

        // 再上拉：没有更早的条目，列表保留
        pull.setRefreshing();
        Waits.until("the empty page", new Callable<Boolean>() {
            public Boolean call() {
                return !pull.isRefreshing();
            }
        });
        assertEquals(8, list.getAdapter().getCount());

        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent article = shadowOf(live).getNextStartedActivity();
        assertEquals(NewsDetailActivity.class.getName(), article.getComponent().getClassName());
        assertEquals("20001", ((NewsEntity) article.getSerializableExtra("NewsEntity")).getArticleId());
    }
}
