/*
 * Opens the detail screen of the first watch-list row and walks the five tabs under the chart,
 * checking the stub server's content and the activity each item starts. info taps a tab's radio
 * button, finds its fragment in the page's child fragment manager and waits until that fragment's
 * content view is visible. items reads the list layout that holds a tab's rows. Started activities
 * are taken from the detail activity's queue, so each getNextStartedActivity consumes the intent
 * made by the tap just before it. The last step checks the index page on the same screen, which
 * has no news and shows a tips text instead.
 */
package com.galvirel.cbh21mobile.ui.zixuan;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.artifex.mupdfdemo.MuPDFActivity;
import com.galvirel.cbh21mobile.AppStart;
import com.galvirel.cbh21mobile.AppTestRunner;
import com.galvirel.cbh21mobile.R;
import com.galvirel.cbh21mobile.TabHostShadow;
import com.galvirel.cbh21mobile.ui.common.AboutActivity;
import com.galvirel.cbh21mobile.ui.xinwen.NewsDetailActivity;
import com.galvirel.cbh21mobile.ui.xinwen.entity.NewsEntity;
import com.galvirel.cbh21mobile.ui.zixuan.component.LinearLayoutForListView;
import com.galvirel.cbh21mobile.ui.zixuan.fragment.AnalystFragment;
import com.galvirel.cbh21mobile.ui.zixuan.fragment.AnnounceFragment;
import com.galvirel.cbh21mobile.ui.zixuan.fragment.F10Fragment;
import com.galvirel.cbh21mobile.ui.zixuan.fragment.HandicapFragment;
import com.galvirel.cbh21mobile.ui.zixuan.fragment.NewsFragment;
import com.galvirel.cbh21mobile.ui.zixuan.fragment.OptionalDetailFragment;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import stubserver.ApiServer;

import static com.galvirel.cbh21mobile.AppStart.requests;
import static com.galvirel.cbh21mobile.ui.zixuan.Zixuan.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The stock's tabs under the chart: news, handicap (盘口), announcements, F10 and analyst reports. */
@RunWith(AppTestRunner.class)
@Config(shadows = TabHostShadow.class)
public class StockTabsTest {

    @Before
    public void fresh() throws Exception {
        // Resets the server's lists and the copied stock database before each test.
        freshInstall();
    }

    /** Chooses a tab under the chart and waits until it shows its content. */
    private static <T extends Fragment> T info(OptionalDetailFragment page, int button, Class<T> kind) throws Exception {
        // The tab fragment is looked up after the tap has idled the looper; if it were still
        // missing, tab returns null and the wait fails with an exception inside call.
        tap(page.getView().findViewById(button));
        final T tab = tab(page, kind);
        // The wait is labelled with the fragment's class name, so a timeout names the tab.
        until(kind.getSimpleName(), new Callable<Boolean>() {
            public Boolean call() {
                return tab.getView().findViewById(R.id.content).getVisibility() == View.VISIBLE;
            }
        });
        return tab;
    }

    private static LinearLayoutForListView items(Fragment tab) {
        // The cast assumes the tab's R.id.content is a LinearLayoutForListView; the handicap and
        // F10 tabs are read through other views.
        return (LinearLayoutForListView) tab.getView().findViewById(R.id.content);
    }

    @Test
    public void newsHandicapAnnouncementsF10AndReportsOfTheStock() throws Exception {
        // page picks the fragment whose kId argument is 600000.
        OptionalDetailActivity detail = DetailTest.detailOfFirstRow();
        OptionalDetailFragment page = page(detail, "600000");

        // news, newest first; a tap opens the article
        NewsFragment news = info(page, R.id.rb_news, NewsFragment.class);
        // AppStart.texts joins the row's texts with a newline after each, so the title and the
        // time come out as two lines.
        assertEquals("央行宣布下调存款准备金率0.5个百分点\n2025-12-13 12:26\n", AppStart.texts(items(news).getChildAt(0)));
        tap(items(news).getChildAt(0));
        // Each intent is taken right after its tap so it is not mixed up with later ones in the
        // queue.
        Intent article = shadowOf(detail).getNextStartedActivity();
        assertEquals(NewsDetailActivity.class.getName(), article.getComponent().getClassName());
        assertEquals("20001", ((NewsEntity) article.getSerializableExtra("NewsEntity")).getArticleId());

        // handicap: limits, valuation, main-force money out, and the day's trades
        HandicapFragment handicap = info(page, R.id.rb_handicap, HandicapFragment.class);
        View h = handicap.getView();
        // The grid ids are positions; line8_col1's 6.42 and line9_col1's 22.16 match the F10
        // price-earnings ratio and net assets per share checked further down.
        assertEquals("8.64", text(h, R.id.line5_col1_stock));
        assertEquals("7.07", text(h, R.id.line5_col2_stock));
        assertEquals("6.42", text(h, R.id.line8_col1_stock));
        assertEquals("22.16", text(h, R.id.line9_col1_stock));
        assertEquals("主力净流出", text(h, R.id.in_or_out_label));
        assertEquals("244", text(h, R.id.in_or_out_flow));
        // The trade list loads separately from the tab content, so its adapter can still be null;
        // the wait checks for null before counting 12 rows.
        final ListView trades = (ListView) h.findViewById(R.id.transaction_detial_list);
        until("the day's trades", new Callable<Boolean>() {
            public Boolean call() {
                return trades.getAdapter() != null && trades.getAdapter().getCount() == 12;
            }
        });

        // announcements open their page
        AnnounceFragment announce = info(page, R.id.rb_announce, AnnounceFragment.class);
        assertEquals("浦发银行第八届董事会第十次会议决议公告\n2025-12-11 19:05\n", AppStart.texts(items(announce).getChildAt(0)));
        tap(items(announce).getChildAt(0));
        Intent notice = shadowOf(detail).getNextStartedActivity();
        // Announcements open in AboutActivity, a web page, rather than the news detail screen, and
        // the URL travels in the NewsEntity's adUrl.
        assertEquals(AboutActivity.class.getName(), notice.getComponent().getClassName());
        String page31002 = ((NewsEntity) notice.getSerializableExtra("NewsEntity")).getAdUrl();
        // The URL is the assert's message, so a failure shows it; the query has to name stock
        // 600000, column 2 and article 31002.
        assertTrue(page31002, page31002.contains("m=kNewsDetail/kNewsDetail.smpauth&type=1&kId=600000&column=2&articleId=31002"));
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, notice).setup().get();
        // The WebView's last loaded URL is fetched over HTTP with Jsoup, so the stub server must
        // serve it; its heading and body text confirm the tapped announcement.
        Document shown31002 = Jsoup.connect(shadowOf((WebView) about.findViewById(R.id.adv_web)).getLastLoadedUrl()).get();
        assertEquals("浦发银行第八届董事会第十次会议决议公告", shown31002.select("h1").text());
        assertTrue(shown31002.text(), shown31002.text().contains("会议审议通过了关于发行金融债券的议案。"));

        // F10: the first group open; a group's title loads its rows
        F10Fragment f10 = info(page, R.id.rb_f10, F10Fragment.class);
        String shown = AppStart.texts(f10.getView());
        assertTrue(shown, shown.contains("公司名称\n上海浦东发展银行股份有限公司\n"));
        // The count taken here makes answered wait for the one fTenChart request that the group
        // title's tap sends.
        int before = requests("fTenChart").size();
        View finance = null;
        // The last TextView whose text is 财务数据 is kept; if there is none, finance stays null and
        // tap throws.
        for (View v : allTexts(f10.getView())) {
            if ("财务数据".equals(((TextView) v).getText().toString())) {
                finance = v;
            }
        }
        tap(finance);
        answered("fTenChart", before);
        shown = AppStart.texts(f10.getView());
        // After the answer the group's rows show label and value pairs, checked as one joined
        // string.
        assertTrue(shown, shown.contains("每股净资产\n22.16\n每股收益\n1.25元\n市盈率\n6.42\n市净率\n0.36\n"));

        // analyst reports; 查看研报 downloads the PDF and opens it
        AnalystFragment reports = info(page, R.id.rb_analyst, AnalystFragment.class);
        // getAdpater is the name the layout class uses; two reports are expected.
        assertEquals(2, items(reports).getAdpater().getCount());
        // The report is downloaded before the PDF screen starts, so the wait peeks at the queue
        // and leaves the intent for getNextStartedActivity.
        tap(items(reports).getChildAt(0).findViewById(R.id.btn_download_reports));
        // The anonymous Callable needs a final variable, and detail is not declared final.
        final OptionalDetailActivity screen = detail;
        until("the report opened", new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(screen).peekNextStartedActivity() != null;
            }
        });
        Intent pdf = shadowOf(detail).getNextStartedActivity();
        assertEquals(MuPDFActivity.class.getName(), pdf.getComponent().getClassName());
        assertEquals("分红稳定，估值修复可期", pdf.getStringExtra("title"));
        // The intent's data path points at the downloaded file, whose bytes must equal the
        // server's source file under ApiServer.DATA.
        assertArrayEquals(Files.readAllBytes(new File(ApiServer.DATA, "files/report_600000_41002.pdf").toPath()),
                Files.readAllBytes(new File(pdf.getData().getPath()).toPath()));

        // the index beside it has no news
        final View index = page(detail, "000001").getView();
        until("the index's news", new Callable<Boolean>() {
            public Boolean call() {
                return index.findViewById(R.id.tv_tips).getVisibility() == View.VISIBLE;
            }
        });
        assertEquals("没有相关数据", text(index, R.id.tv_tips));
    }

    /**
     * Walks the tree depth first, a parent before its children; subclasses of TextView are
     * included too.
     */
    private static List<View> allTexts(View root) {
        List<View> found = new ArrayList<>();
        if (root instanceof TextView) {
            found.add(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(allTexts(((ViewGroup) root).getChildAt(i)));
            }
        }
        return found;
    }
}
