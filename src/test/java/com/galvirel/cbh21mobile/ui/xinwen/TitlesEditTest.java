/*
 * Opens the channel editor from the news tab's settings popup, edits the chosen and unchosen
 * channel grids by tapping and dragging, and then checks that a newly created main screen shows
 * the channels in the edited order. Before the editor opens, the first main activity is finished
 * and destroyed and the daemon service is made bindable again. That way the later news tab is
 * built from scratch and has to read the saved order, not reuse the old tab.
 */
package com.galvirel.cbh21mobile.ui.xinwen;

import android.view.View;
import android.widget.GridView;

import com.galvirel.cbh21mobile.AppStart;
import com.galvirel.cbh21mobile.AppTestRunner;
import com.galvirel.cbh21mobile.R;
import com.galvirel.cbh21mobile.TabHostShadow;
import com.galvirel.cbh21mobile.common.service.MainDaemonService;
import com.galvirel.cbh21mobile.ui.common.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 8: editing the channels (TitlesEditActivity): remove, reorder, add; the news tab then follows. */
@RunWith(AppTestRunner.class)
@Config(shadows = TabHostShadow.class)
public class TitlesEditTest {

    @Test
    public void removedReorderedAndAddedChannelsShowInTheNewOrder() throws Exception {
        ActivityController<MainActivity> first = NewsSteps.startApp();
        NewsActivity news = (NewsActivity) AppStart.tab(first.get(), R.id.main_news_layout);
        news.findViewById(R.id.news_setting).performClick();
        shadowOf(news.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.menu_edit_title_iv).performClick();
        // The edit item finishes the news page itself, so the page can then be handed to its
        // parent through finishFromChild.
        assertTrue(news.isFinishing());
        // 宿主和系统的一份：标签页的页面结束时主界面随之结束(Activity.finishFromChild)并被销毁；
        // 最后一个绑定解除后服务也被销毁，下次绑定时重新创建
        first.get().finishFromChild(news);
        first.pause().stop().destroy();
        AppStart.bindable(MainDaemonService.class);
        TitlesEditActivity edit = AppStart.next(news, TitlesEditActivity.class);
        GridView selected = (GridView) edit.findViewById(R.id.column_edit_grid_gv);
        GridView unselected = (GridView) edit.findViewById(R.id.column_edit_gv_gvcolumn);

        tap(selected, 0); // 头条固定，点了不动
        // Tapping position 6 moves that channel from the chosen grid into the unchosen one, which
        // leaves six chosen and one unchosen, as the next two assertions check.
        tap(selected, 6);
        assertEquals(" 头条 \n 推荐 \n 财经 \n 金融 \n 机构 \n 政经 \n", AppStart.texts(selected));
        assertEquals(" 科技 \n", AppStart.texts(unselected));
        View from = selected.getChildAt(5);
        View to = selected.getChildAt(4); // 政经拖到机构上
        float x = from.getLeft() + from.getWidth() / 2f;
        float y = from.getTop() + from.getHeight() / 2f;
        // The last two arguments are the distance between the two cell centres, so the gesture
        // starts in the middle of 政经 and ends in the middle of 机构.
        NewsSteps.hold(selected, x, y, 700, to.getLeft() + to.getWidth() / 2f - x, to.getTop() + to.getHeight() / 2f - y);
        // The one unchosen channel, 科技, goes back into the chosen grid and lands at its end.
        tap(unselected, 0);
        assertEquals(" 头条 \n 推荐 \n 财经 \n 金融 \n 政经 \n 机构 \n 科技 \n", AppStart.texts(selected));

        edit.findViewById(R.id.title_back).performClick();
        MainActivity main = AppStart.next(edit, MainActivity.class);
        NewsActivity again = (NewsActivity) AppStart.tab(main, R.id.main_news_layout);
        assertEquals(" 头条 \n 推荐 \n 财经 \n 金融 \n 政经 \n 机构 \n 科技 \n",
                AppStart.texts(again.findViewById(R.id.news_activity_indicator)));
    }

    private static void tap(GridView grid, int position) {
        // The position is passed as both the position and the id, and the queued work then runs so
        // that the grids show the change before their texts are read.
        grid.performItemClick(grid.getChildAt(position), position, position);
        NewsSteps.idle();
    }
}
