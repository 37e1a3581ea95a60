package com.galvirel.cbh21mobile.ui.xinwen;

import android.view.View;

import com.galvirel.cbh21mobile.AppStart;
import com.galvirel.cbh21mobile.AppTestRunner;
import com.galvirel.cbh21mobile.R;
import com.galvirel.cbh21mobile.TabHostShadow;
import com.galvirel.cbh21mobile.ui.common.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

@RunWith(AppTestRunner.class)
@Config(shadows = TabHostShadow.class)
public class ExploreTest {
    static long t0 = System.currentTimeMillis();
    static void t(String s) { System.out.println("T " + (System.currentTimeMillis() - t0) + " " + s); }
    @Test
    public void explore() throws Exception {
        t("start");
        MainActivity main = AppStart.main();
        t("main");
        final Thread me = Thread.currentThread();
        Thread dumper = new Thread() { public void run() { try { for (int i = 0; i < 6; i++) { Thread.sleep(1000); StringBuilder b = new StringBuilder("STACK\n"); StackTraceElement[] st = me.getStackTrace(); for (int j = 0; j < Math.min(25, st.length); j++) b.append("  ").append(st[j]).append("\n"); System.out.println(b); } } catch (Exception e) {} } };
        dumper.setDaemon(true); dumper.start();
        NewsActivity news = (NewsActivity) AppStart.tab(main, R.id.main_news_layout);
        t("tab");
        View page = NewsSteps.page(news, "1140").getView();
        t("page");
        NewsSteps.shows("the headline list", page, "央行行长谈下一阶段货币政策");
        t("shows");
    }
}
