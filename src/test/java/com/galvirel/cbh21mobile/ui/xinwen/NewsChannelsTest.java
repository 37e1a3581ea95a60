/*
 * Checks that the news tab shows seven seeded channels in its strip, that tapping a channel title
 * or swiping the pager each moves to the right page, and that the settings button opens and closes
 * a popup menu.
 */
package com.galvirel.cbh21mobile.ui.xinwen;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.PopupWindow;

import com.galvirel.cbh21mobile.AppStart;
import com.galvirel.cbh21mobile.AppTestRunner;
import com.galvirel.cbh21mobile.R;
import com.galvirel.cbh21mobile.TabHostShadow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 1: the selected channels as the pages of the news tab. */
@RunWith(AppTestRunner.class)
@Config(shadows = TabHostShadow.class)
public class NewsChannelsTest {

    @Test
    public void seededChannelsArePagesSwitchedByStripOrSwipeAndSettingOpensMenu() throws Exception {
        NewsActivity news = NewsSteps.open();
        View strip = news.findViewById(R.id.news_activity_indicator);
        // Each strip title is padded with a space on both sides, so text lookups such as the next
        // tap must use the padded form.
        assertEquals(" 头条 \n 推荐 \n 财经 \n 金融 \n 机构 \n 政经 \n 科技 \n", AppStart.texts(strip));
        ViewPager pager = (ViewPager) news.findViewById(R.id.view_pager);

        NewsSteps.text(strip, " 财经 ").performClick();
        NewsSteps.idleFor(1000);
        // The finance channel is the third title, so the pager's index is 2.
        assertEquals(2, pager.getCurrentItem());
        NewsSteps.shows("the 财经 page", NewsSteps.page(news, "1156").getView(), "上市公司三季报盘点");

        // Drags from 90% of the width leftward by 80% of it, which turns one page forward to index
        // 3.
        NewsSteps.drag(pager, pager.getWidth() * 0.9f, pager.getHeight() / 2f, -pager.getWidth() * 0.8f, 0);
        NewsSteps.idleFor(1000);
        assertEquals(3, pager.getCurrentItem());
        NewsSteps.shows("the 金融 page", NewsSteps.page(news, "1158").getView(), "银行理财规模回升");

        news.findViewById(R.id.news_setting).performClick();
        // The shadow application keeps the latest popup window, so the menu can be reached without
        // a view reference.
        PopupWindow menu = shadowOf(news.getApplication()).getLatestPopupWindow();
        assertTrue(menu.isShowing());
        assertTrue(menu.getContentView().findViewById(R.id.menu_edit_title_iv) != null);
        // 再点一次设置按钮收起菜单
        news.findViewById(R.id.news_setting).performClick();
        assertFalse(menu.isShowing());
    }
}
