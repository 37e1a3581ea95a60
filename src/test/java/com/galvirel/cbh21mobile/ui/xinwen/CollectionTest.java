/*
 * Collects an article from its detail screen and a reply from the reply list's popup. It then
 * opens CollectionActivity through the news screen's settings popup and checks each under its tab,
 * before removing the article with a long press. The @Config qualifier gives the screen a height
 * of 1000dp. Cancelling the removal dialog must leave article 20002 collected; confirming it must
 * remove the article from both the DAO and the list.
 */
package com.galvirel.cbh21mobile.ui.xinwen;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.galvirel.cbh21mobile.AppStart;
import com.galvirel.cbh21mobile.AppTestRunner;
import com.galvirel.cbh21mobile.R;
import com.galvirel.cbh21mobile.TabHostShadow;
import com.galvirel.cbh21mobile.ui.common.db.CollectDAO;
import com.galvirel.cbh21mobile.ui.common.pulltorefresh.PullToRefreshExpandableListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 7: what was collected (an article, a reply) shows in CollectionActivity and can be removed. */
@RunWith(AppTestRunner.class)
@Config(shadows = TabHostShadow.class, qualifiers = "h1000dp")
public class CollectionTest {

    @Test
    public void collectedArticleAndReplyShowAndCanBeRemoved() throws Exception {
        NewsActivity news = NewsSteps.open();
        NewsDetailActivity detail = NewsDetailTest.openFromHeadline(news, 2);
        NewsDetailTest.loaded(detail);
        // This collects article 20002, the id the DAO is checked for below.
        detail.findViewById(R.id.news_detail_collcetion_iv).performClick();
        detail.findViewById(R.id.title_reply_text).performClick();
        NewsReplyActivity replies = AppStart.next(detail, NewsReplyActivity.class);
        NewsSteps.shows("the replies", replies.getWindow().getDecorView(), "券商终于动了。");
        ExpandableListView list = ((PullToRefreshExpandableListView) replies.findViewById(R.id.news_reply_listview))
                .getRefreshableView();
        View row = NewsSteps.row(NewsSteps.text(list, "券商终于动了。"));
        // Clicking the reply's row at its list position opens the popup, taken from the
        // application shadow as the latest PopupWindow.
        list.performItemClick(row, list.getPositionForView(row), 0);
        PopupWindow pop = shadowOf(replies.getApplication()).getLatestPopupWindow();
        pop.getContentView().findViewById(R.id.news_reply_pop_collect_layout).performClick();
        assertEquals("已收藏成功", NewsSteps.toast());

        // The settings icon opens a popup whose menu holds the collections entry.
        news.findViewById(R.id.news_setting).performClick();
        shadowOf(news.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.menu_collection_iv).performClick();
        CollectionActivity collection = AppStart.next(news, CollectionActivity.class);
        View screen = collection.getWindow().getDecorView();
        NewsSteps.shows("the collected article", screen, "沪指收涨0.72%，券商板块领涨");
        // gen_tie switches to the collected replies; the idling lets the switch finish before the
        // text check.
        collection.findViewById(R.id.gen_tie).performClick();
        NewsSteps.idleFor(1000);
        NewsSteps.shows("the collected reply", screen, "券商终于动了。");

        // 长按删除：先取消，再确认
        collection.findViewById(R.id.wen_zhang).performClick();
        NewsSteps.idleFor(1000);
        // The articles ListView is found as the parent of the row holding the collected title.
        ListView articles = (ListView) NewsSteps.row(NewsSteps.text(screen, "沪指收涨0.72%，券商板块领涨")).getParent();
        longPress(articles, 0, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(CollectDAO.getInstance(collection).queryCollectArticleInfo("20002"));
        longPress(articles, 0, DialogInterface.BUTTON_POSITIVE);
        assertEquals("已取消收藏", NewsSteps.toast());
        assertFalse(CollectDAO.getInstance(collection).queryCollectArticleInfo("20002"));
        assertFalse(AppStart.texts(articles).contains("沪指收涨0.72%，券商板块领涨"));
    }

    private static void longPress(ListView list, int position, int button) {
        // A ListView's children are only its visible rows, so the child index is position minus
        // the first visible position. Position 0 with nothing scrolled is child 0.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        // Holds the row centre for 1000 ms, past Android's default long-press timeout of 500 ms,
        // so the delete dialog opens.
        NewsSteps.press(list, row.getLeft() + row.getWidth() / 2f, row.getTop() + row.getHeight() / 2f, 1000);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Clicks the given button of the latest dialog, then idles so the removal and its toast
        // complete.
        dialog.getButton(button).performClick();
        NewsSteps.idle();
    }
}
