package com.galvirel.cbh21mobile.ui.zixuan;

import android.view.View;

import com.galvirel.cbh21mobile.AppStart;
import com.galvirel.cbh21mobile.AppTestRunner;
import com.galvirel.cbh21mobile.R;
import com.galvirel.cbh21mobile.TabHostShadow;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import static com.galvirel.cbh21mobile.ui.zixuan.Zixuan.*;

@RunWith(AppTestRunner.class)
@Config(shadows = TabHostShadow.class)
public class DetailTest {

    @Before
    public void fresh() throws Exception {
        freshInstall();
    }

    @Test
    public void explore() throws Exception {
        logIn();
        OptionalActivity list = watchList();
        rows(list).performItemClick(rows(list).getChildAt(0), 0, 0);
        idle();
        OptionalDetailActivity detail = next(list, OptionalDetailActivity.class);
        Thread.sleep(3000);
        idle();
        System.out.println("== " + AppStart.texts(detail.getWindow().getDecorView()));
        for (String k : new String[] {"stockBets", "timeShareChart", "fiveAndDetail", "kChartNewsList"}) System.out.println(k + " " + requests(k));
        int[] tabs = {R.id.rb_fiveday, R.id.rb_dayK, R.id.rb_weekK, R.id.rb_monthK, R.id.rb_handicap, R.id.rb_announce, R.id.rb_f10, R.id.rb_analyst};
        for (int id : tabs) {
            View v = detail.findViewById(id);
            tap(v);
            Thread.sleep(1500);
            idle();
            System.out.println("== after " + detail.getResources().getResourceEntryName(id) + "\n" + AppStart.texts(detail.getWindow().getDecorView()));
        }
        for (String k : new String[] {"kLineIndex", "analystList", "fTenChart", "kChartNewsList"}) System.out.println(k + " " + requests(k));
    }
}
