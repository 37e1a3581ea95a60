/*
 * Covers two pages of the news screen through NewsSteps: the page keyed "1208", opened by the " 推荐
 * " tab, and the page keyed "1156", opened by " 财经 ". The first test reads the update hint, taps a
 * row, then pulls to refresh. It scans the ApiServer.LOG entries added since the pull for the
 * newsList2 request and its cursor. The second test opens each of the five rows in turn and checks
 * which activity each kind starts and the NewsEntity it receives.
 */
package com.galvirel.cbh21mobile.ui.xinwen;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.galvirel.cbh21mobile.AppTestRunner;
import com.galvirel.cbh21mobile.R;
import com.galvirel.cbh21mobile.TabHostShadow;
import com.galvirel.cbh21mobile.ui.common.AdvActivity;
import com.galvirel.cbh21mobile.ui.tupian.imagepager.view.ImagePagerActivity;
import com.galvirel.cbh21mobile.ui.xinwen.entity.NewsEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import stubserver.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 3: the recommended page and the other channels, with each kind of list item opening its screen. */
@RunWith(AppTestRunner.class)
@Config(shadows = TabHostShadow.class)
public class ChannelListsTest {

    @Test
    public void recommendedPageTellsNewThenRecommendsWhenNothingIsNew() throws Exception {
        NewsActivity news = NewsSteps.open();
        NewsSteps.text(news.findViewById(R.id.news_activity_indicator), " 推荐 ").performClick();
        View page = NewsSteps.page(news, "1208").getView();
        NewsSteps.shows("the recommended list", page, "新一轮消费券发放启动");
        TextView hint = (TextView) page.findViewById(R.id.news_recommand_hint_text);
        // After the first load the hint reports four updated news.
        assertEquals("更新了4条新闻", hint.getText().toString());

        NewsSteps.row(NewsSteps.text(page.findViewById(R.id.news_recommand_listview), "黄金价格再创新高"))
                .performClick();
        // Records the log size so that only requests sent by the pull are examined.
        int before = ApiServer.LOG.size();
        NewsSteps.pull(page.findViewById(R.id.news_recommand_listview), true);
        NewsSteps.shows("the recommendation hint", page, "为您推荐了3条新闻");
        String request = "";
        for (String[] r : ApiServer.LOG.subList(before, ApiServer.LOG.size())) {
            // Keeps r[1] of the last entry whose key r[0] is newsList2. The result stays "" if
            // there is none, and the assertion then fails printing the empty request.
            request = r[0].equals("newsList2") ? r[1] : request;
        }
        // With nothing new, the refresh asks for recommendations with order=1765599000 and page=1,
        // and the hint changes to three recommended news.
        assertTrue(request, request.contains("order=1765599000") && request.contains("page=1"));
        assertTrue(NewsSteps.keys(before).contains("newsList2"));
    }

    @Test
    public void eachKindOfItemOpensItsScreen() throws Exception {
        NewsActivity news = NewsSteps.open();
        NewsSteps.text(news.findViewById(R.id.news_activity_indicator), " 财经 ").performClick();
        View page = NewsSteps.page(news, "1156").getView();
        NewsSteps.shows("the 财经 list", page, "上市公司三季报盘点");
        ListView list = (ListView) page.findViewById(R.id.news_headline_listview);
        // Five rows, one for each kind of item checked below.
        assertEquals(5, NewsSteps.rows(list));

        assertEquals("20201", open(news, list, 0, "上市公司三季报盘点", NewsDetailActivity.class).getArticleId());
        assertEquals("30002", open(news, list, 1, "图集：田野上的收割季", ImagePagerActivity.class).getPicsId());
        // Each kind gives its id through a different getter: article, pictures, special, or ad for
        // the last two.
        assertEquals("50001", open(news, list, 2, "专题：中央经济工作会议", NewsSpecialActivity.class).getSpecialId());
        assertEquals("302", open(news, list, 3, "推广：股市通新版上线", AdvActivity.class).getAdId());
        NewsEntity activity = open(news, list, 4, "活动：理财节活动报名", AdvActivity.class);
        assertEquals("301", activity.getAdId());
        assertEquals("http://m.newsapp.example/act/licai.html?id=301", activity.getAdUrl());
    }

    /** Scrolls the row into view, taps it and gives the item the opened screen got. */
    private static NewsEntity open(Activity news, ListView list, int row, String title, Class<?> screen) {
        // Header views count as list positions, so the row index is shifted by them. With one
        // header, row 3 is position 4.
        list.setSelection(list.getHeaderViewsCount() + row);
        // Idling lays the selected rows out so the title can be found among the list's children.
        NewsSteps.idle();
        NewsSteps.row(NewsSteps.text(list, title)).performClick();
        // NewsSteps.started checks the screen that was started and returns its Intent.
        Intent intent = NewsSteps.started(news, screen);
        return (NewsEntity) intent.getSerializableExtra("NewsEntity");
    }
}
