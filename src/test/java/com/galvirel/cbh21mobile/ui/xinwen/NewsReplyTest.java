/*
 * Opens the replies of headline row 0 and checks the hot and latest groups, with a reply nesting
 * the reply it quotes. It then posts through the comment popup three times: logged out, too short
 * and valid, and checks what the stub server recorded. Last it likes a reply from its popup and
 * checks the count shown and the stub's like count. editor keeps the popup's send button in a
 * static field that send clicks, so editor has to run before send.
 */
package com.galvirel.cbh21mobile.ui.xinwen;

import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.galvirel.cbh21mobile.AppStart;
import com.galvirel.cbh21mobile.AppTestRunner;
import com.galvirel.cbh21mobile.R;
import com.galvirel.cbh21mobile.TabHostShadow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import java.util.Map;

import stubserver.NewsEndpoints;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 5: the replies of an article (NewsReplyActivity): listed, posted, liked. */
@RunWith(AppTestRunner.class)
@Config(shadows = TabHostShadow.class, qualifiers = "h1000dp")
public class NewsReplyTest {

    @Test
    public void repliesAreListedPostedWhenLoggedInAndLiked() throws Exception {
        NewsDetailActivity detail = NewsDetailTest.openFromHeadline(0);
        NewsDetailTest.loaded(detail);
        detail.findViewById(R.id.title_reply_text).performClick();
        NewsReplyActivity replies = AppStart.next(detail, NewsReplyActivity.class);
        // The decor view covers the whole screen, so its texts include the title bar as well as
        // the list.
        final View screen = replies.getWindow().getDecorView();
        NewsSteps.shows("the replies", screen, "最新跟帖");
        String shown = AppStart.texts(screen);
        assertTrue(shown, shown.contains("热门跟帖\n老股民 [上海]\n12顶\n降准利好银行股，明天看涨。\n [北京]\n6顶\n"));
        // 回复里套着它引用的跟贴
        assertTrue(shown, shown.contains("最新跟帖\n [深圳]\n"));
        assertTrue(shown, shown.contains("理财小白 [广州]\n"));
        // A quoting reply shows the quoted author, a floor number and the quoted text above its
        // own content.
        assertTrue(shown, shown.contains("老股民\n1\n降准利好银行股，明天看涨。\n同意，银行股要涨了。\n"));

        // 未登录发跟贴：服务端要求登录；太短：客户端提示
        EditText edit = editor(replies);
        edit.setText("支持降准，利好实体经济");
        send();
        NewsSteps.toasts("请先登录");
        AppStart.account("u1001", "u1001", "tk-u1001", null);
        edit.setText("好");
        send();
        // The length check is done on the client, so the toast is already the latest one and needs
        // no wait.
        assertEquals("跟贴内容至少两个字", NewsSteps.toast());
        edit.setText("支持降准，利好实体经济");
        send();
        NewsSteps.toasts("跟贴成功");
        // The new reply shows with the logged-in nickname and an empty location.
        NewsSteps.shows("the posted reply", screen, "张三 []");
        // The stub records each post as a map of its fields; the last one is the post just made.
        Map<String, String> posted = NewsEndpoints.POSTED.get(NewsEndpoints.POSTED.size() - 1);
        assertEquals("20001 张三 支持降准，利好实体经济", posted.get("articleId") + " " + posted.get("userNickName")
                + " " + posted.get("content"));

        // 顶一条跟贴，再顶只提示
        ExpandableListView list = ((com.galvirel.cbh21mobile.ui.common.pulltorefresh.PullToRefreshExpandableListView)
                replies.findViewById(R.id.news_reply_listview)).getRefreshableView();
        View row = NewsSteps.row(NewsSteps.text(list, "对楼市也是利好。"));
        // A click on the list item, not a plain view click, is what opens the reply's popup.
        list.performItemClick(row, list.getPositionForView(row), 0);
        PopupWindow pop = shadowOf(replies.getApplication()).getLatestPopupWindow();
        assertEquals("1顶", ((TextView) pop.getContentView().findViewById(R.id.news_reply_pop_zan_text)).getText().toString());
        pop.getContentView().findViewById(R.id.news_reply_pop_zan_layout).performClick();
        NewsSteps.toasts("操作成功");
        assertEquals("2顶", ((TextView) pop.getContentView().findViewById(R.id.news_reply_pop_zan_text)).getText().toString());
        // The stub counts likes by reply id; the like raised reply 90004 from 1 to 2 on screen.
        assertEquals(Integer.valueOf(1), NewsEndpoints.LIKES.get("90004"));
        pop.getContentView().findViewById(R.id.news_reply_pop_zan_layout).performClick();
        // The second like is refused with a toast only.
        assertEquals("此评论您已进行过点赞操作", NewsSteps.toast());
    }

    /** The comment bar tapped: its edit pop-up. */
    private static EditText editor(NewsReplyActivity replies) {
        replies.findViewById(R.id.news_reply_pinglun_layout).performClick();
        PopupWindow pop = shadowOf(replies.getApplication()).getLatestPopupWindow();
        assertTrue(pop.isShowing());
        // The send button lives in the popup, so it is looked up here and kept for send.
        sendButton = pop.getContentView().findViewById(R.id.news_detail_reply_send);
        return (EditText) pop.getContentView().findViewById(R.id.news_detail_reply_layout_edit);
    }

    private static View sendButton;

    private static void send() {
        sendButton.performClick();
        NewsSteps.idle();
    }
}
