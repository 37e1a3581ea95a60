/*
 * Opens a special topic from a row of the finance channel and checks its header, its first group
 * and its ad bar. Items of the topic list open an article or a picture gallery, each started with
 * a NewsEntity. Opened again offline, the topic shows its stored copy, and a pull to refresh only
 * shows the network error toast.
 */
package com.galvirel.cbh21mobile.ui.xinwen;

import android.view.View;
import android.widget.ListView;

import com.galvirel.cbh21mobile.AppStart;
import com.galvirel.cbh21mobile.AppTestRunner;
import com.galvirel.cbh21mobile.R;
import com.galvirel.cbh21mobile.TabHostShadow;
import com.galvirel.cbh21mobile.Waits;
import com.galvirel.cbh21mobile.ui.common.pulltorefresh.PullToRefreshListView;
import com.galvirel.cbh21mobile.ui.tupian.imagepager.view.ImagePagerActivity;
import com.galvirel.cbh21mobile.ui.xinwen.entity.NewsEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 6: a special topic (NewsSpecialActivity) opened from a channel list. */
@RunWith(AppTestRunner.class)
@Config(shadows = TabHostShadow.class, qualifiers = "h1000dp")
public class NewsSpecialTest {

    @Test
    public void specialShowsItsGroupsOpensItemsAndKeepsAnOfflineCopy() throws Exception {
        NewsActivity news = NewsSteps.open();
        NewsSteps.text(news.findViewById(R.id.news_activity_indicator), " 财经 ").performClick();
        View page = NewsSteps.page(news, "1156").getView();
        NewsSteps.shows("the 财经 list", page, "上市公司三季报盘点");
        ListView channel = (ListView) page.findViewById(R.id.news_headline_listview);
        // Moves two rows past the headers so that the topic's row is laid out before it is looked
        // up.
        channel.setSelection(channel.getHeaderViewsCount() + 2);
        NewsSteps.idle();
        View row = NewsSteps.row(NewsSteps.text(channel, "专题：中央经济工作会议"));
        row.performClick();
        NewsSpecialActivity special = AppStart.next(news, NewsSpecialActivity.class);
        View screen = special.getWindow().getDecorView();
        NewsSteps.shows("the special", screen, "现场图集");
        assertTrue(AppStart.texts(screen).contains("聚焦中央经济工作会议\n会议部署明年经济工作，本专题汇集最新报道与图片。\n"
                + "最新报道\n中央经济工作会议召开\n"));
        // 广告条是另一个请求，等它到
        final View adv = special.findViewById(R.id.news_special_adv_layout);
        // The ad bar is filled by a separate request and is shown only once that request is
        // answered.
        Waits.until("the special's ad bar", new Callable<Boolean>() {
            public Boolean call() {
                return adv.getVisibility() == View.VISIBLE;
            }
        });

        ListView list = ((PullToRefreshListView) special.findViewById(R.id.news_special_list)).getRefreshableView();
        tapItem(list, "中央经济工作会议召开");
        assertEquals("20501", entity(special, NewsDetailActivity.class).getArticleId());
        tapItem(list, "冬日里的外滩");
        NewsEntity gallery = entity(special, ImagePagerActivity.class);
        // The gallery item carries its picture set id and type 3.
        assertEquals("30001 3", gallery.getPicsId() + " " + gallery.getType());

        // 没有网络时再打开：显示上次的内容，下拉刷新只提示
        AppStart.offline();
        // The row found online is tapped again to reopen the topic once the network is gone.
        row.performClick();
        NewsSpecialActivity again = AppStart.next(news, NewsSpecialActivity.class);
        NewsSteps.shows("the offline copy", again.getWindow().getDecorView(), "冬日里的外滩");
        // A pull with down true drags downward, the refresh gesture.
        NewsSteps.pull(again.findViewById(R.id.news_special_list), true);
        assertEquals("网络异常，请检查网络", NewsSteps.toast());
    }

    /**
     * An item click on the list, not on the row view, is what opens an item; the idle runs the
     * start it posts.
     */
    private static void tapItem(ListView list, String title) {
        View row = NewsSteps.row(NewsSteps.text(list, title));
        list.performItemClick(row, list.getPositionForView(row), 0);
        NewsSteps.idle();
    }

    private static NewsEntity entity(NewsSpecialActivity special, Class<?> screen) {
        return (NewsEntity) NewsSteps.started(special, screen).getSerializableExtra("NewsEntity");
    }
}
