/*
 * Opens the stock detail against the stub server and checks its tabs: the quote header, the
 * intraday chart with five levels and trades, the five-day chart, and the day, week and month
 * K-lines. It also covers the restored-price toggle, adding a stock before setting a warning, and
 * showing the last loaded data when there is no network. Background loading is awaited with until.
 * Counts from requests show that a tap made a fresh call and that it was answered.
 * detailOfFirstRow and chart open a page and a chart tab for the tests, and LandscapeTest reuses
 * detailOfFirstRow.
 */
package com.galvirel.cbh21mobile.ui.zixuan;

import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.galvirel.cbh21mobile.AppTestRunner;
import com.galvirel.cbh21mobile.R;
import com.galvirel.cbh21mobile.TabHostShadow;
import com.galvirel.cbh21mobile.ui.common.db.SelfStockDBHelper;
import com.galvirel.cbh21mobile.ui.common.view.TitleBarLayout;
import com.galvirel.cbh21mobile.ui.hangqing.entity.StockDetailsInfo;
import com.galvirel.cbh21mobile.ui.zixuan.entity.KLine;
import com.galvirel.cbh21mobile.ui.zixuan.entity.TimeChartData;
import com.galvirel.cbh21mobile.ui.zixuan.fragment.DayChartFragment;
import com.galvirel.cbh21mobile.ui.zixuan.fragment.FiveDayChartFragment;
import com.galvirel.cbh21mobile.ui.zixuan.fragment.HourChartFragment;
import com.galvirel.cbh21mobile.ui.zixuan.fragment.MonthChartFragment;
import com.galvirel.cbh21mobile.ui.zixuan.fragment.OptionalDetailFragment;
import com.galvirel.cbh21mobile.ui.zixuan.fragment.StockChartFragment;
import com.galvirel.cbh21mobile.ui.zixuan.fragment.WeekChartFragment;
import com.galvirel.cbh21mobile.ui.zixuan.view.FiveDayChartView;
import com.galvirel.cbh21mobile.ui.zixuan.view.KLineChartView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import stubserver.Data;

import static com.galvirel.cbh21mobile.AppStart.find;
import static com.galvirel.cbh21mobile.AppStart.next;
import static com.galvirel.cbh21mobile.AppStart.requests;
import static com.galvirel.cbh21mobile.ui.zixuan.Zixuan.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The stock detail (OptionalDetailActivity): quote, intraday with five levels and trades, five-day, K-lines. */
@RunWith(AppTestRunner.class)
@Config(shadows = TabHostShadow.class)
public class DetailTest {

    @Before
    public void fresh() throws Exception {
        freshInstall();
    }

    /** Opens the detail of the first row of the user's watch list. */
    static OptionalDetailActivity detailOfFirstRow() throws Exception {
        // Logging in makes the watch list the account's own list, whose first row is 600000, the
        // code that the wait below looks up.
        logIn();
        OptionalActivity list = watchList();
        rows(list).performItemClick(rows(list).getChildAt(0), 0, 0);
        idle();
        final OptionalDetailActivity detail = next(list, OptionalDetailActivity.class);
        // The detail loads asynchronously, so the header is read only after the fragment for
        // 600000 holds non-null stock bets.
        until("the quote", new Callable<Boolean>() {
            public Boolean call() {
                return page(detail, "600000").getStockBets() != null;
            }
        });
        return detail;
    }

    /** Chooses a chart tab of a page and waits until its chart is shown. */
    static <T extends StockChartFragment> T chart(OptionalDetailFragment page, int button, Class<T> kind) throws Exception {
        // The radio button is tapped before the fragment is looked up. The wait then ends when
        // that fragment's part_chart view becomes visible, so the callers never read a chart that
        // is still hidden.
        tap(page.getView().findViewById(button));
        final T chart = tab(page, kind);
        until(kind.getSimpleName(), new Callable<Boolean>() {
            public Boolean call() {
                return chart.getView().findViewById(R.id.part_chart).getVisibility() == View.VISIBLE;
            }
        });
        return chart;
    }

    @Test
    public void quoteIntradayFiveLevelsTradesAndKLinesOfTheStock() throws Exception {
        final OptionalDetailActivity detail = detailOfFirstRow();
        final OptionalDetailFragment page = page(detail, "600000");
        View header = page.getView();
        // The price 8.02 is also expected at the last intraday point and as the close of today's
        // day, week and month bars below, so every tab must agree on one quote.
        assertEquals("8.02", text(header, R.id.line1_col1));
        assertEquals("2.17%", text(header, R.id.line2_col1));
        assertEquals("8.05", text(header, R.id.line1_col2));

        // intraday: a point a minute, the last at the price; five levels and the latest trades beside it
        HourChartFragment hour = tab(page, HourChartFragment.class);
        final TableLayout sells = (TableLayout) hour.getView().findViewById(R.id.tl_section1);
        until("five levels", new Callable<Boolean>() {
            public Boolean call() {
                // Row 4, column 1 of the sell table must read 8.03 before any intraday data is
                // checked. Until then the tables cannot be relied on.
                return "8.03".equals(cell(sells, 4, 1));
            }
        });
        TimeChartData intraday = page.getOrdersData();
        assertEquals(241, intraday.getData().size());
        // Index 240 is the last of the 241 points.
        assertEquals(8.02f, intraday.getData().get(240).getNewestValue(), 0.001f);
        assertEquals("2536", cell(sells, 4, 2));
        assertEquals("8.02", cell((TableLayout) hour.getView().findViewById(R.id.tl_section2), 0, 1));
        // Counting the fiveAndDetail requests before the tap lets answered prove that switching to
        // the trade list asks the server again and gets a reply, instead of passing on data that
        // was already loaded.
        int before = requests("fiveAndDetail").size();
        tap(hour.getView().findViewById(R.id.rb_detail));
        answered("fiveAndDetail", before);
        TableLayout trades = (TableLayout) hour.getView().findViewById(R.id.tl_detail);
        assertEquals("14:56", cell(trades, 1, 0));
        assertEquals("8.02", cell(trades, 1, 1));

        // five days of points, drawn
        FiveDayChartFragment fiveDay = chart(page, R.id.rb_fiveday, FiveDayChartFragment.class);
        // The newest timeShareChart request must carry days=5, so the five-day tab asks for five
        // days and does not reuse the intraday answer.
        assertTrue(requests("timeShareChart").get(requests("timeShareChart").size() - 1).contains("days=5"));
        int fiveDays = requests("timeShareChart").size();
        fiveDay.startTimerTask(0); // the minute's tick, now: it asks the five days again
        answered("timeShareChart", fiveDays);
        // The count taken before the tick is exactly the index of the first request made after it.
        assertTrue(requests("timeShareChart").get(fiveDays).contains("days=5"));
        draw(find(fiveDay.getView(), FiveDayChartView.class));

        // day K-lines: the stored bars and today's; MA, then MACD and KDJ below when chosen
        DayChartFragment day = chart(page, R.id.rb_dayK, DayChartFragment.class);
        KLineChartView dayChart = find(day.getView(), KLineChartView.class);
        List<KLine> days = dayChart.getChartData().getData();
        List<Map<String, String>> stored = Data.table("dailybars.tsv");
        // The regex keeps only the count parameter of the first kLineIndex request, so a query
        // containing count=120 becomes "120". The chart must hold exactly that many bars.
        String asked = requests("kLineIndex").get(0).replaceAll(".*count=(\\d+).*", "$1");
        assertEquals(Integer.parseInt(asked), days.size());
        assertEquals(8.02f, days.get(days.size() - 1).getClosePrice(), 0.001f);
        // Today's bar comes last, so the newest stored date must be second to last.
        assertEquals(stored.get(stored.size() - 1).get("date"), days.get(days.size() - 2).getTime());
        // The MA5 of today is (8.02 + the closes of the last four stored bars) / 5. The loop
        // starts at size - 4 so that it takes exactly those four.
        float sum = 8.02f;
        for (int i = stored.size() - 4; i < stored.size(); i++) {
            sum += Float.parseFloat(stored.get(i).get("close"));
        }
        assertEquals(sum / 5, days.get(days.size() - 1).getMA5(), 0.005f); // shown to two places
        for (String index : new String[] {"MACD", "KDJ"}) {
            tap(day.getView().findViewById(R.id.middle_btn));
            AlertDialog choose = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            // Item 1 of the chooser is taken for MACD and item 2 for KDJ. After each choice, the
            // button must show the index's name, and the chart is drawn again with it.
            shadowOf(choose).clickOnItem(index.equals("MACD") ? 1 : 2);
            idle();
            assertEquals(index, text(day.getView(), R.id.middle_btn));
            draw(dayChart);
        }
        KLine today = days.get(days.size() - 1);
        assertNotNull(today.getMacdData());
        assertNotNull(today.getKdjData());

        // week and month K-lines gather the days: this week's volume, December's close
        WeekChartFragment week = chart(page, R.id.rb_weekK, WeekChartFragment.class);
        KLine thisWeek = last(find(week.getView(), KLineChartView.class));
        // The week's volume starts from 52000000 and adds every stored bar dated 2025-12-08 or
        // later. The dates compare correctly as strings because they are written as year-month-day
        // with fixed widths. The chart must show the sum divided by 100.
        long volume = 52000000L;
        for (Map<String, String> bar : stored) {
            if (bar.get("date").compareTo("2025-12-08") >= 0) {
                volume += Long.parseLong(bar.get("volume"));
            }
        }
        assertEquals(volume / 100, thisWeek.getVolume());
        MonthChartFragment month = chart(page, R.id.rb_monthK, MonthChartFragment.class);
        assertEquals(4, find(month.getView(), KLineChartView.class).getChartData().getData().size());
        assertEquals(8.02f, last(find(month.getView(), KLineChartView.class)).getClosePrice(), 0.001f);

        // the next stock of the list
        tap(detail.findViewById(R.id.next));
        assertEquals("招商银行", ((TitleBarLayout) detail.findViewById(R.id.title_bar)).getmTitle().getText().toString());
    }

    @Test
    public void restoredDayKLinesLowerTheBarsBeforeTheDividend() throws Exception {
        OptionalDetailFragment page = page(detailOfFirstRow(), "600000");
        DayChartFragment day = chart(page, R.id.rb_dayK, DayChartFragment.class);
        final KLineChartView dayChart = find(day.getView(), KLineChartView.class);
        // The close of the day before the payout is kept unrestored. The wait below ends as soon
        // as that bar changes, so it does not rely on a fixed delay.
        final float before = bar(dayChart, "2025-11-19").getClosePrice();
        tap(day.getView().findViewById(R.id.top_btn));
        until("restored bars", new Callable<Boolean>() {
            public Boolean call() {
                return bar(dayChart, "2025-11-19").getClosePrice() != before;
            }
        });
        // 3.20 yuan a ten shares paid out on 2025-11-20: 0.32 off every price before, none after
        assertEquals(8.39f - 0.32f, bar(dayChart, "2025-11-19").getClosePrice(), 0.001f);
        // The payout day itself is left unchanged at 8.01.
        assertEquals(8.01f, bar(dayChart, "2025-11-20").getClosePrice(), 0.001f);
        assertEquals("不复权", text(day.getView(), R.id.top_btn));
    }

    @Test
    public void aWarningOnAStockNotInTheListAddsItFirst() throws Exception {
        logIn();
        OptionalActivity list = watchList();
        listKept();
        tap(((TitleBarLayout) list.findViewById(R.id.title_bar)).getmBtnRight());
        OptionalSearchActivity search = next(list, OptionalSearchActivity.class);
        // The code is typed in two parts, 600 and then 030, and the first result is opened, so the
        // detail is for 600030, which is not in the account's list.
        ListView results = searchCode(search, "600", "030");
        results.performItemClick(results.getChildAt(0), 0, 0);
        idle();
        OptionalDetailActivity detail = next(search, OptionalDetailActivity.class);

        tap(detail.findViewById(R.id.selfwarning));
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("设置提醒需要添加当前个股为自选股。", shadowOf(ask).getMessage().toString());
        // Confirming writes the stock into the local table, which is checked by marketId and type
        // 1, and only then does the warning page open for it.
        tap(ask.getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals("已将中信证券(600030)加入自选股", ShadowToast.getTextOfLatestToast());
        StockDetailsInfo added = new StockDetailsInfo();
        added.marketId = "600030";
        added.type = 1;
        assertTrue(SelfStockDBHelper.getInstance(detail).stockTableIsExists(added));
        WarningActivity warning = next(detail, WarningActivity.class);
        assertEquals("中信证券", text(warning.getWindow().getDecorView(), R.id.name));
    }

    @Test
    public void withoutNetworkTheDetailShowsWhatWasLastLoaded() throws Exception {
        OptionalDetailActivity detail = detailOfFirstRow();
        final HourChartFragment hour = tab(page(detail, "600000"), HourChartFragment.class);
        until("five levels", new Callable<Boolean>() {
            public Boolean call() {
                return "8.03".equals(cell((TableLayout) hour.getView().findViewById(R.id.tl_section1), 4, 1));
            }
        });
        Thread.sleep(300); // the trades answer beside them
        idle();
        // The first detail is destroyed so that the second one, built from the same intent, cannot
        // share its views.
        new Instrumentation().callActivityOnDestroy(detail);

        // the host's part: the phone loses its network
        ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(network).setActiveNetworkInfo(null);
        // The stockBets and timeShareChart request counts are summed before the rebuild. The same
        // sum afterwards shows that the offline page filled the header, chart and levels without
        // asking the server.
        int asked = requests("stockBets").size() + requests("timeShareChart").size();
        OptionalDetailActivity again = Robolectric.buildActivity(OptionalDetailActivity.class, detail.getIntent()).setup().get();
        idle();
        OptionalDetailFragment page = page(again, "600000");
        assertEquals("8.02", text(page.getView(), R.id.line1_col1));
        HourChartFragment offline = tab(page, HourChartFragment.class);
        assertEquals(View.VISIBLE, offline.getView().findViewById(R.id.part_chart).getVisibility());
        assertEquals("8.03", cell((TableLayout) offline.getView().findViewById(R.id.tl_section1), 4, 1));
        assertEquals(asked, requests("stockBets").size() + requests("timeShareChart").size());
    }

    /**
     * Searches the bars by their date string. A missing date fails with an AssertionError that
     * names the date, instead of a later NullPointerException.
     */
    private static KLine bar(KLineChartView chart, String date) {
        for (KLine k : chart.getChartData().getData()) {
            if (date.equals(k.getTime())) {
                return k;
            }
        }
        throw new AssertionError("no bar of " + date);
    }

    private static KLine last(KLineChartView chart) {
        List<KLine> bars = chart.getChartData().getData();
        return bars.get(bars.size() - 1);
    }

    static String cell(TableLayout table, int row, int column) {
        // Row and column are zero-based child indexes. A row past the end gives null, and the test
        // then fails with a NullPointerException.
        return ((TextView) ((TableRow) table.getChildAt(row)).getChildAt(column)).getText().toString();
    }
}
