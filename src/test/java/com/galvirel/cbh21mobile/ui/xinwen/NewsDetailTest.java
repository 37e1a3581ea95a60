/*
 * Opens articles from the headline list and checks the page handed to the web view: its title,
 * style sheets, scripts, images and reply count. It then checks links tapped in the page, the
 * like, collect, share and chat buttons, and the offline case, with either a stored copy or a
 * reload prompt. openFromHeadline, loaded and tap are package-visible and are also used by
 * InfoPushTest and NewsReplyTest. loaded polls until the web view has been given data with a base
 * URL. tap calls the web view client's shouldOverrideUrlLoading directly, as the web view would on
 * a link tap.
 */
package com.galvirel.cbh21mobile.ui.xinwen;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.TextView;

import com.galvirel.cbh21mobile.AppStart;
import com.galvirel.cbh21mobile.AppTestRunner;
import com.galvirel.cbh21mobile.CBH21Application;
import com.galvirel.cbh21mobile.R;
import com.galvirel.cbh21mobile.TabHostShadow;
import com.galvirel.cbh21mobile.Waits;
import com.galvirel.cbh21mobile.ui.account.LoginActivity;
import com.galvirel.cbh21mobile.ui.common.db.CollectDAO;
import com.galvirel.cbh21mobile.ui.hangqing.entity.StockDetailsInfo;
import com.galvirel.cbh21mobile.ui.im.ContactsActivity;
import com.galvirel.cbh21mobile.ui.xinwen.entity.NewsEntity;
import com.galvirel.cbh21mobile.ui.xinwen.interfaces.WebAppInterface;
import com.galvirel.cbh21mobile.ui.zixuan.OptionalDetailActivity;
import com.galvirel.cbh21mobile.util.SharedPreferencesUtil;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import cn.sharesdk.framework.ShareSDKUIShell;
import stubserver.NewsEndpoints;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 4: an article (NewsDetailActivity) opened from the headline list. */
@RunWith(AppTestRunner.class)
@Config(shadows = TabHostShadow.class)
public class NewsDetailTest {

    @Test
    public void articleShowsInFontOfSettingsAndItsLinksAndButtonsWork() throws Exception {
        // 设置里选了大字号
        new SharedPreferencesUtil(CBH21Application.getInstance(), "common_sp").putInt("PREFERENCE_FONT_SIZE", 2);
        // With font size 2 set above, the page is expected to link the warticle_b style sheet.
        NewsDetailActivity detail = openFromHeadline(1);
        Document page = Jsoup.parse(loaded(detail).data);
        assertEquals("央行行长谈下一阶段货币政策", page.select("h1").text());
        // hrefs lists the link and script addresses in document order, so this string also fixes
        // their order.
        assertEquals("[file:///android_asset/css/mobile_web_reset.css, file:///android_asset/css/white/warticle_b.css, "
                + "file:///android_asset/js/webctrl.js]", hrefs(page));
        // The page's scripts can only reach the app if the activity registered a WebAppInterface
        // under the name Android.
        assertTrue(shadowOf((WebView) detail.findViewById(R.id.news_detail_webView)).getJavascriptInterface("Android")
                instanceof WebAppInterface);
        assertEquals("[http://api.news.example/files/news_3.png, http://api.news.example/files/news_1.png]",
                page.select("img").eachAttr("src").toString());
        // The reply count shown in the title bar is the stub's reply count for article 20011
        // followed by the character for replies.
        assertEquals(NewsEndpoints.replies("20011").size() + "评",
                ((TextView) detail.findViewById(R.id.title_reply_text)).getText().toString());

        // 点正文里的链接：第二张图、视频、相关股票
        tap(detail, page.select("img").get(1).parent().attr("href"));
        // The second image's link opens the pictures screen at image 2 of 2.
        NewsPicsActivity pics = AppStart.next(detail, NewsPicsActivity.class);
        assertEquals("2/2", ((TextView) pics.findViewById(R.id.news_pics_indicator)).getText().toString());
        assertEquals("央行行长谈下一阶段货币政策（2/2）", ((TextView) pics.findViewById(R.id.news_pics_desc)).getText().toString());
        tap(detail, page.select("a:contains(播放视频)").attr("href"));
        AppStart.next(detail, NewsVieoActivity.class);
        tap(detail, page.select("a:contains(浦发银行)").attr("href"));
        // The stock link starts the stock detail screen with its name and a market list whose
        // first entry holds the stock code.
        Intent stock = NewsSteps.started(detail, OptionalDetailActivity.class);
        assertEquals("浦发银行", stock.getStringExtra("kName"));
        assertEquals("600000", ((ArrayList<StockDetailsInfo>) stock.getSerializableExtra("market")).get(0).marketId);

        // 顶一次，再顶只提示
        tap(detail, "http://21appinfo:6:1");
        // The first like is done by the page itself, through a do_up script the activity loads
        // into the web view.
        assertEquals("javascript:do_up()", shadowOf((WebView) detail.findViewById(R.id.news_detail_webView)).getLastLoadedUrl());
        tap(detail, "http://21appinfo:6:1");
        // The second like is refused with a toast only.
        assertEquals("您已经赞过了", NewsSteps.toast());

        detail.findViewById(R.id.news_detail_collcetion_iv).performClick();
        assertEquals("收藏成功", ((TextView) detail.findViewById(R.id.pic_hint_text)).getText().toString());
        // The collect button writes the article to CollectDAO, so the check reads the stored row,
        // not the screen.
        assertTrue(CollectDAO.getInstance(detail).queryCollectArticleInfo("20011"));
        detail.findViewById(R.id.news_detail_share_iv).performClick();
        NewsSteps.started(detail, ShareSDKUIShell.class);
        detail.findViewById(R.id.news_detail_chat_iv).performClick();
        // Chat while logged out starts the login screen with redirectType 2.
        assertEquals(2, NewsSteps.started(detail, LoginActivity.class).getIntExtra("redirectType", 0));
        // 登录了但还没绑定手机：先请用户验证手机号；绑定后进入联系人
        AppStart.account("u1001", "u1001", "tk-u1001", null);
        detail.findViewById(R.id.news_detail_chat_iv).performClick();
        // Logged in without a phone number, chat shows a dialog instead of starting a screen.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AppStart.account("u1001", "u1001", "tk-u1001", "13800000001");
        detail.findViewById(R.id.news_detail_chat_iv).performClick();
        NewsEntity sent = (NewsEntity) NewsSteps.started(detail, ContactsActivity.class).getSerializableExtra("NewsEntity");
        assertEquals("20011 央行行长谈下一阶段货币政策", sent.getArticleId() + " " + sent.getTitle());
    }

    @Test
    public void withoutNetworkAnArticleComesFromItsCopyOrAsksToReload() throws Exception {
        NewsActivity news = NewsSteps.open();
        // The first open, while online, loads row 1 and leaves a copy of it.
        loaded(openFromHeadline(news, 1));
        AppStart.offline();
        // Offline, row 1 still loads from that copy.
        assertTrue(loaded(openFromHeadline(news, 1)).data.contains("央行行长谈下一阶段货币政策"));

        // Row 2 was never opened online, so there is no copy and the reload prompt shows at once.
        final NewsDetailActivity never = openFromHeadline(news, 2);
        final View reload = never.findViewById(R.id.news_detail_reload_text);
        assertEquals(View.VISIBLE, reload.getVisibility());
        never.findViewById(R.id.news_detail_share_iv).performClick();
        // Share is refused while no article is loaded.
        assertEquals("数据正在加载，请稍候", NewsSteps.toast());
        reload.performClick();
        assertEquals("网络异常，请检查网络", NewsSteps.toast());
        // 网络恢复后点重新加载
        ConnectivityManager cm = (ConnectivityManager) never.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Marks a connected Wi-Fi network as active, so the next reload is not stopped by the
        // network check.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        reload.performClick();
        assertTrue(loaded(never).data.contains("沪指收涨0.72%，券商板块领涨"));
        // Once the article is loaded, the reload prompt is hidden.
        assertEquals(View.GONE, reload.getVisibility());
    }

    /** The scripts and styles the page loads. */
    private static String hrefs(Document page) {
        // Takes the href of each link and the src of each script, in document order.
        ArrayList<String> refs = new ArrayList<String>();
        for (org.jsoup.nodes.Element e : page.select("link[href], script[src]")) {
            refs.add(e.hasAttr("href") ? e.attr("href") : e.attr("src"));
        }
        return refs.toString();
    }

    /** The article at a row of the headline list, opened by a tap and loaded. */
    static NewsDetailActivity openFromHeadline(int row) throws Exception {
        return openFromHeadline(NewsSteps.open(), row);
    }

    static NewsDetailActivity openFromHeadline(NewsActivity news, int row) throws Exception {
        // Channel 1140 is the headline channel; its page is waited for until it shows the first
        // known title.
        View page = NewsSteps.page(news, "1140").getView();
        NewsSteps.shows("the headline list", page, "央行行长谈下一阶段货币政策");
        ListView list = (ListView) page.findViewById(R.id.news_headline_listview);
        // Positions count the list's header views, so the row is offset by them; the idle lets the
        // list lay out after the jump.
        list.setSelection(list.getHeaderViewsCount() + row);
        NewsSteps.idle();
        // A ListView only has children for visible rows, so the child index is taken relative to
        // the first visible position.
        list.getChildAt(list.getHeaderViewsCount() + row - list.getFirstVisiblePosition()).performClick();
        return AppStart.next(news, NewsDetailActivity.class);
    }

    /** The page the article's web view was given, once it is given. */
    static ShadowWebView.LoadDataWithBaseURL loaded(NewsDetailActivity detail) throws Exception {
        final ShadowWebView web = shadowOf((WebView) detail.findViewById(R.id.news_detail_webView));
        Waits.until("the article page", new Callable<Boolean>() {
            public Boolean call() {
                // The web view's shadow records the last data it was given with a base URL, and it
                // stays null until the activity gives one.
                return web.getLastLoadDataWithBaseURL() != null;
            }
        });
        return web.getLastLoadDataWithBaseURL();
    }

    /** A tap on a link of the page: the web view hands the link to the page's client. */
    static void tap(NewsDetailActivity detail, String href) {
        WebView web = (WebView) detail.findViewById(R.id.news_detail_webView);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // A true result means the page's client handled the link itself; the idle then runs what
        // it posted.
        assertTrue(href, client.shouldOverrideUrlLoading(web, href));
        NewsSteps.idle();
    }
}
