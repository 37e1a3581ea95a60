/*
 * Exercises the push centre reached from the news tab's menu, and a push notification that opens
 * its article. pushCentre opens the news tab, taps the settings button and then the information
 * item of the popup menu, and returns the InfoPushActivity it started. fragment then polls that
 * activity's fragment manager until a fragment of the wanted class has a view. The list tests read
 * the page's texts joined line by line, page by pulling up until the no-more-records toast, and
 * click a row to check which screen was started and which NewsEntity it carries.
 */
package com.galvirel.cbh21mobile.ui.xinwen;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.galvirel.cbh21mobile.AppStart;
import com.galvirel.cbh21mobile.AppTestRunner;
import com.galvirel.cbh21mobile.CBH21Application;
import com.galvirel.cbh21mobile.R;
import com.galvirel.cbh21mobile.TabHostShadow;
import com.galvirel.cbh21mobile.Waits;
import com.galvirel.cbh21mobile.ui.account.LoginActivity;
import com.galvirel.cbh21mobile.ui.common.AboutActivity;
import com.galvirel.cbh21mobile.ui.common.MainActivity;
import com.galvirel.cbh21mobile.ui.common.pulltorefresh.PullToRefreshListView;
import com.galvirel.cbh21mobile.ui.xinwen.entity.NewsEntity;
import com.galvirel.cbh21mobile.ui.xinwen.fragment.MarketPushFragment;
import com.galvirel.cbh21mobile.ui.xinwen.fragment.NewsPushFragment;
import com.galvirel.cbh21mobile.util.SharedPreferencesUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 9: the push centre (InfoPushActivity) and a push notification opening its article. */
@RunWith(AppTestRunner.class)
@Config(shadows = TabHostShadow.class, qualifiers = "h1000dp")
public class InfoPushTest {

    @Test
    public void pushedNewsAreGroupedByDayPagedAndOpen() throws Exception {
        InfoPushActivity push = pushCentre();
        View page = fragment(push, NewsPushFragment.class).getView();
        // Polls until the yesterday group header is shown, so the texts read next come from a
        // loaded list.
        NewsSteps.shows("the pushed news", page, "昨天");
        String shown = AppStart.texts(page);
        // Texts are joined with a newline after each, so a group header directly followed by a
        // title shows that the title sits in that day's group.
        assertTrue(shown, shown.contains("今天\n央行宣布下调存款准备金率0.5个百分点\n"));
        assertTrue(shown, shown.contains("昨天\n统计局：11月CPI同比上涨0.2%\n"));
        final ListView list = ((PullToRefreshListView) page.findViewById(R.id.scroll_list)).getRefreshableView();
        // This counts the items of the list's own adapter, which, unlike NewsSteps.rows, counts
        // any header and footer views as well.
        assertEquals(6, list.getAdapter().getCount());

        // A pull with down false drags from three quarters of the height up by half of it, the
        // gesture that asks for more.
        NewsSteps.pull(page.findViewById(R.id.scroll_list), false);
        NewsSteps.shows("the earlier pushes", page, "以往");
        shown = AppStart.texts(page);
        assertTrue(shown, shown.contains("以往\n新能源汽车销量创新高\n"));
        NewsSteps.idleFor(1000);
        // Moves to the last item so that the next pull up starts at the end of the list.
        list.setSelection(list.getCount() - 1);
        NewsSteps.idle();
        NewsSteps.pull(page.findViewById(R.id.scroll_list), false);
        // The second pull up finds no further page and only shows the toast.
        NewsSteps.toasts("已无更多记录");

        // row climbs from the title's text view to the list's direct child, so the click goes to
        // the whole row.
        View row = NewsSteps.row(NewsSteps.text(list, "统计局：11月CPI同比上涨0.2%"));
        row.performClick();
        NewsEntity opened = (NewsEntity) NewsSteps.started(push, NewsDetailActivity.class).getSerializableExtra("NewsEntity");
        assertEquals("20003", opened.getArticleId());
    }

    @Test
    public void marketPushesAskForLoginThenArePagedAndOpen() throws Exception {
        InfoPushActivity push = pushCentre();
        // Switches to the market tab; the following idle gives the switch time before the fragment
        // is looked up.
        push.findViewById(R.id.push_activity_market).performClick();
        NewsSteps.idleFor(1000);
        View page = fragment(push, MarketPushFragment.class).getView();
        // Without a logged-in user the market page shows a login tip instead of the pushes.
        NewsSteps.shows("the login tip", page, "需登录后才能查看推送消息\n现在登录");
        NewsSteps.text(page, "现在登录").performClick();
        // The login screen is started for a result, so the request is taken from the shadow and
        // LoginActivity is built with that same intent.
        ShadowActivity.IntentForResult asked = shadowOf(push).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), asked.intent.getComponent().getClassName());
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class, asked.intent).setup().get();
        ((EditText) login.findViewById(R.id.user_name)).setText("zhangsan");
        ((EditText) login.findViewById(R.id.password)).setText("123456");
        login.findViewById(R.id.login).performClick();
        // Polls until the login screen finishes after the login button was clicked.
        Waits.until("the login", new Callable<Boolean>() {
            public Boolean call() {
                return login.isFinishing();
            }
        });
        // 宿主的一份：登录页结束后把结果交回请求它的页面
        shadowOf(push).receiveResult(asked.intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());

        // Waits for the older day's header, which only appears once the first page of market
        // pushes is loaded.
        NewsSteps.shows("the market pushes", page, "2025-12-12");
        String shown = AppStart.texts(page);
        // The newer day comes first, and each push shows its stock's name above its title.
        assertTrue(shown, shown.contains("2025-12-13\n浦发银行\n浦发银行涨幅超过2%\n浦发银行\n浦发银行发布公告\n"
                + "2025-12-12\n浦发银行\n浦发银行研报\n"));
        NewsSteps.pull(page.findViewById(R.id.scroll_list), false);
        NewsSteps.shows("the second page", page, "上证指数跌破3120点");
        // The second page is the last one: the pull that loaded it is followed by the
        // no-more-records toast.
        NewsSteps.toasts("已无更多记录");

        NewsSteps.row(NewsSteps.text(page, "浦发银行发布公告")).performClick();
        NewsEntity article = (NewsEntity) NewsSteps.started(push, NewsDetailActivity.class).getSerializableExtra("NewsEntity");
        assertEquals("20001", article.getArticleId());
        // This push opens AboutActivity rather than the article screen, with a web address in
        // adUrl whose query names the stock and the article.
        NewsSteps.row(NewsSteps.text(page, "浦发银行研报")).performClick();
        NewsEntity web = (NewsEntity) NewsSteps.started(push, AboutActivity.class).getSerializableExtra("NewsEntity");
        assertTrue(web.getAdUrl(), web.getAdUrl().startsWith(
                "http://api.newsportal.example/api.php?m=kNewsDetail/kNewsDetail.smpauth&type=1&kId=600000&column=2&articleId=31002"));
    }

    @Test
    public void clickedPushNotificationOpensItsArticle() throws Exception {
        MainActivity main = AppStart.main();
        // Logs in user u1001, whose id also names the push cache checked below.
        AppStart.account("u1001", "u1001", "tk-u1001", null);
        // 推送服务的一份：显示通知，用户点了通知
        CBH21Application app = CBH21Application.getInstance();
        // The show broadcast comes first, then the click broadcast; both are limited to the app's
        // own package.
        app.sendBroadcast(new Intent("com.baidu.android.pushservice.action.notification.SHOW").setPackage(app.getPackageName()));
        app.sendBroadcast(click("{\"type\":\"1\",\"programId\":\"1140\",\"pushId\":\"20002\"}"));
        NewsSteps.idle();
        // The clicked push is counted once in the user's own push cache.
        assertEquals(1, new SharedPreferencesUtil(app, "u1001cache_push_news").getInt("cache_count", 0));
        // The article is started from the application, so the intent is read from the
        // application's shadow.
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(NewsDetailActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue(opened.getBooleanExtra("FROM_PUSH", false));
        NewsDetailActivity detail = Robolectric.buildActivity(NewsDetailActivity.class, opened).setup().get();
        assertTrue(NewsDetailTest.loaded(detail).data.contains("沪指收涨0.72%，券商板块领涨"));
        detail.findViewById(R.id.title_back).performClick();
        // Going back from an article opened by a push starts the main screen.
        NewsSteps.started(detail, MainActivity.class);

        // 已删除文章的推送：服务端 errno 2，页面提示其消息并可重新加载
        app.sendBroadcast(click("{\"type\":\"1\",\"programId\":\"1140\",\"pushId\":\"29999\"}"));
        NewsSteps.idle();
        NewsDetailActivity gone = Robolectric.buildActivity(NewsDetailActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        final View reload = gone.findViewById(R.id.news_detail_reload_text);
        Waits.until("the reload prompt", new Callable<Boolean>() {
            public Boolean call() {
                return reload.getVisibility() == View.VISIBLE;
            }
        });
        // The deleted-article toast is checked among all shown toasts, since the latest one is the
        // reload failure checked next.
        assertTrue(ShadowToast.showedToast("该文章不存在或已被删除"));
        assertEquals("加载失败，点击重试", NewsSteps.toast());
    }

    /**
     * Builds the notification click broadcast for the app's package, with a title and the push's
     * JSON under the extra keys the receiver is given.
     */
    private static Intent click(String custom) {
        return new Intent("com.baidu.android.pushservice.action.notification.CLICK")
                .setPackage(CBH21Application.getInstance().getPackageName())
                .putExtra("notification_title", "示例资讯").putExtra("extra_extra_custom_content", custom);
    }

    /** The push centre opened from the news tab's menu. */
    private static InfoPushActivity pushCentre() throws Exception {
        NewsActivity news = NewsSteps.open();
        news.findViewById(R.id.news_setting).performClick();
        shadowOf(news.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.menu_information_iv).performClick();
        return AppStart.next(news, InfoPushActivity.class);
    }

    /**
     * A one-slot array lets the Callable hand back the match; fragments without a view yet are
     * skipped, and the last match in the list wins.
     */
    private static Fragment fragment(final InfoPushActivity push, final Class<? extends Fragment> cls) throws Exception {
        final Fragment[] found = new Fragment[1];
        Waits.until(cls.getSimpleName(), new Callable<Boolean>() {
            public Boolean call() {
                for (Fragment f : push.getSupportFragmentManager().getFragments()) {
                    if (cls.isInstance(f) && f.getView() != null) {
                        found[0] = f;
                    }
                }
                return found[0] != null;
            }
        });
        return found[0];
    }
}
