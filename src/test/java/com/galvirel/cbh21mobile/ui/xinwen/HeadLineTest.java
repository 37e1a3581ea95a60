/*
 * Tests the headline page, keyed "1140", through NewsSteps. The first test checks the
 * three-picture carousel, the ad bar that loads separately, and paging from 6 to 11 rows with no
 * further page. It then checks that a refresh sends exactly the ad bar, head and list requests,
 * and that an opened article gets the read colour. The second test enters through MainActivity's
 * news tab, waits until six rows are stored in NewsListDAO, then goes offline. The stored copy
 * must keep the read mark, and pull-to-refresh must only toast the network error. Requests are
 * counted from ApiServer.LOG sizes taken before each step.
 */
package com.galvirel.cbh21mobile.ui.xinwen;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.galvirel.cbh21mobile.AppStart;
import com.galvirel.cbh21mobile.AppTestRunner;
import com.galvirel.cbh21mobile.CBH21Application;
import com.galvirel.cbh21mobile.R;
import com.galvirel.cbh21mobile.TabHostShadow;
import com.galvirel.cbh21mobile.Waits;
import com.galvirel.cbh21mobile.ui.common.AdvActivity;
import com.galvirel.cbh21mobile.ui.common.MainActivity;
import com.galvirel.cbh21mobile.ui.common.db.NewsListDAO;
import com.galvirel.cbh21mobile.ui.xinwen.adapter.HeadPicPagerAdatper;
import com.galvirel.cbh21mobile.ui.xinwen.entity.NewsEntity;
import com.galvirel.cbh21mobile.ui.xinwen.view.HeadPicViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import java.util.concurrent.Callable;

import stubserver.ApiServer;

import static org.junit.Assert.assertEquals;

/** Job 2: the headline page (HeadLineFragment). */
@RunWith(AppTestRunner.class)
@Config(shadows = TabHostShadow.class)
public class HeadLineTest {

    @Test
    public void carouselListAdPagingRefreshAndReadMark() throws Exception {
        NewsActivity news = NewsSteps.open();
        final View page = NewsSteps.page(news, "1140").getView();
        NewsSteps.shows("the headline list", page, "央行宣布下调存款准备金率0.5个百分点。详...");
        HeadPicViewPager carousel = (HeadPicViewPager) page.findViewById(R.id.vpAdv);
        // The adapter's real count is the number of carousel pictures, and viewGroup has one child
        // per picture.
        assertEquals(3, ((HeadPicPagerAdatper) carousel.getAdapter()).getRealCount());
        assertEquals(3, ((ViewGroup) page.findViewById(R.id.viewGroup)).getChildCount());
        // 广告条是另一个请求，等它到
        Waits.until("the headline's ad bar", new Callable<Boolean>() {
            public Boolean call() {
                return page.findViewById(R.id.news_adv_layout).getVisibility() == View.VISIBLE;
            }
        });
        page.findViewById(R.id.news_adv_iv).performClick();
        assertEquals("http://m.newsapp.example/ad/gushitong.html",
                NewsSteps.started(news, AdvActivity.class).getStringExtra("url"));
        final ListView list = (ListView) page.findViewById(R.id.news_headline_listview);
        // The first page has six rows.
        assertEquals(6, NewsSteps.rows(list));

        // 滑到底加载下一页，再到底已无更多
        final int[] waited = {0};
        Waits.until("the second page", new Callable<Boolean>() {
            public Boolean call() {
                // 到底了没加载时再滑一次
                if (waited[0]++ % 25 == 0 && NewsSteps.rows(list) < 11) {
                    NewsSteps.pull(list, false);
                }
                return NewsSteps.rows(list) == 11;
            }
        });
        // Swipes up until a newsList request is logged after this point, then expects the "no
        // more" toast with the row count still 11.
        scrollToEnd(list, ApiServer.LOG.size());
        NewsSteps.toasts("没有更多了");
        assertEquals(11, NewsSteps.rows(list));

        // 下拉刷新：重新取头图和第一页
        list.setSelection(0);
        NewsSteps.idle();
        final int before = ApiServer.LOG.size();
        // true pulls down to refresh; false, as in scrollToEnd, swipes up.
        NewsSteps.pull(list, true);
        Waits.until("the refreshed first page", new Callable<Boolean>() {
            public Boolean call() {
                // 广告条的请求与头图的同时发出，也等它到
                return NewsSteps.rows(list) == 6 && NewsSteps.keys(before).contains("adBar");
            }
        });
        // Only these three requests are sent since before, with no second list page.
        assertEquals("[adBar, head, newsList]", NewsSteps.keys(before));

        // 点开一条：打开文章并标为已读
        TextView title = (TextView) NewsSteps.text(list, "央行行长谈下一阶段货币政策");
        NewsSteps.row(title).performClick();
        NewsEntity opened = (NewsEntity) NewsSteps.started(news, NewsDetailActivity.class).getSerializableExtra("NewsEntity");
        assertEquals("20011", opened.getArticleId());
        // Opening the row changes its title to the black2 colour, which marks the article as read.
        assertEquals(news.getResources().getColor(R.color.black2), title.getCurrentTextColor());
    }

    @Test
    public void withoutNetworkTheOfflineCopyShowsWithReadMarks() throws Exception {
        // Entering through MainActivity lets the test reopen the same tab after going offline.
        MainActivity main = AppStart.main();
        NewsActivity news = (NewsActivity) AppStart.tab(main, R.id.main_news_layout);
        View page = NewsSteps.page(news, "1140").getView();
        NewsSteps.shows("the headline list", page, "央行行长谈下一阶段货币政策");
        NewsSteps.row(NewsSteps.text(page, "央行行长谈下一阶段货币政策")).performClick();
        // Visiting the page stores its six rows under "1140", the copy the offline page shows.
        Waits.until("the list stored", new Callable<Boolean>() {
            public Boolean call() {
                return NewsListDAO.getInstance(CBH21Application.getInstance()).queryNewsList("1140").size() == 6;
            }
        });

        AppStart.offline();
        NewsActivity again = (NewsActivity) AppStart.tab(main, R.id.main_news_layout);
        View copy = NewsSteps.page(again, "1140").getView();
        NewsSteps.shows("the offline copy", copy, "央行行长谈下一阶段货币政策");
        TextView read = (TextView) NewsSteps.text(copy, "央行行长谈下一阶段货币政策");
        // The read mark set before going offline still shows in the stored copy.
        assertEquals(news.getResources().getColor(R.color.black2), read.getCurrentTextColor());
        // 没有网络时下拉刷新只提示
        NewsSteps.pull(copy.findViewById(R.id.news_headline_listview), true);
        NewsSteps.toasts("网络异常，请检查网络");
    }

    /** Finger swipes up the list until it asks the server for more. */
    static void scrollToEnd(ListView list, int requests) {
        // At most 20 swipes, 300 ms apart, stopping as soon as a newsList key appears among the
        // requests logged from index requests on.
        for (int i = 0; i < 20 && !NewsSteps.keys(requests).contains("newsList"); i++) {
            NewsSteps.pull(list, false);
            NewsSteps.idleFor(300);
        }
    }
}
