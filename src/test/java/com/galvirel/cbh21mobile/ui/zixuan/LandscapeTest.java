/*
 * Opens the landscape chart from the intraday tab, moves it to the next stock, and checks that the
 * portrait detail follows to that stock when the result comes back. The landscape activity is
 * built from the captured intent instead of being launched. The test therefore does the system's
 * steps itself: it sets the qualifiers around the start and delivers the result with
 * receiveResult.
 */
package com.galvirel.cbh21mobile.ui.zixuan;

import android.view.KeyEvent;

import com.galvirel.cbh21mobile.AppTestRunner;
import com.galvirel.cbh21mobile.R;
import com.galvirel.cbh21mobile.TabHostShadow;
import com.galvirel.cbh21mobile.ui.common.view.TitleBarLayout;
import com.galvirel.cbh21mobile.ui.zixuan.fragment.HourChartFragment;
import com.galvirel.cbh21mobile.ui.zixuan.view.HourChartView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.util.concurrent.Callable;

import static com.galvirel.cbh21mobile.AppStart.find;
import static com.galvirel.cbh21mobile.AppStart.requests;
import static com.galvirel.cbh21mobile.ui.zixuan.Zixuan.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The full-screen landscape chart (OptionalDetailActivityLandscape), opened from the detail's chart. */
@RunWith(AppTestRunner.class)
@Config(shadows = TabHostShadow.class)
public class LandscapeTest {

    @Before
    public void fresh() throws Exception {
        freshInstall();
    }

    @Test
    public void landscapeChartTurnsToTheNextStockAndHandsThePositionBack() throws Exception {
        OptionalDetailActivity detail = DetailTest.detailOfFirstRow();
        HourChartFragment hour = tab(page(detail, "600000"), HourChartFragment.class);
        tap(hour.getView().findViewById(R.id.ib_switchScreen));
        // The detail starts the landscape screen for a result. Its intent is checked for the
        // target class and then reused to build that activity.
        ShadowActivity.IntentForResult asked = shadowOf(detail).getNextStartedActivityForResult();
        assertEquals(OptionalDetailActivityLandscape.class.getName(), asked.intent.getComponent().getClassName());

        // the host's part: the activity is declared landscape, so the phone turns the screen
        RuntimeEnvironment.setQualifiers("+land");
        final OptionalDetailActivityLandscape landscape =
                Robolectric.buildActivity(OptionalDetailActivityLandscape.class, asked.intent).setup().get();
        idle();
        assertEquals("浦发银行", text(landscape.getWindow().getDecorView(), R.id.tv_title));
        assertEquals("8.02", text(landscape.getWindow().getDecorView(), R.id.line1_col1));
        until("the landscape intraday chart", new Callable<Boolean>() {
            public Boolean call() {
                return find(landscape.getWindow().getDecorView(), HourChartView.class) != null;
            }
        });

        // the next stock: its quote asked for and shown
        int before = requests("stockBets").size();
        tap(landscape.findViewById(R.id.next));
        // The count taken before the tap lets answered wait for a new stockBets reply, and the
        // title and the price 32.61 must come from it.
        answered("stockBets", before);
        assertEquals("招商银行", text(landscape.getWindow().getDecorView(), R.id.tv_title));
        assertEquals("32.61", text(landscape.getWindow().getDecorView(), R.id.line1_col1));

        // back: the detail takes the position over
        landscape.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Back ends the landscape screen with result code 101. The test turns the screen to
        // portrait and then passes that code and the result intent to the detail, as the system
        // would.
        assertEquals(101, shadowOf(landscape).getResultCode());
        RuntimeEnvironment.setQualifiers("+port");
        shadowOf(detail).receiveResult(asked.intent, shadowOf(landscape).getResultCode(), shadowOf(landscape).getResultIntent());
        idle();
        // The detail's title now names the stock that the landscape screen stopped on, not the one
        // it was opened with.
        assertEquals("招商银行", ((TitleBarLayout) detail.findViewById(R.id.title_bar)).getmTitle().getText().toString());
    }
}
