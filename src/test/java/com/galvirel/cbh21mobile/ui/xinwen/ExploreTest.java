package com.galvirel.cbh21mobile.ui.xinwen;

import android.app.Activity;
import android.os.Looper;

import com.galvirel.cbh21mobile.AppStart;
import com.galvirel.cbh21mobile.AppTestRunner;
import com.galvirel.cbh21mobile.R;
import com.galvirel.cbh21mobile.TabHostShadow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import stubserver.ApiServer;

import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
@Config(shadows = TabHostShadow.class)
public class ExploreTest {
    @Test
    public void explore() throws Exception {
        Activity news = AppStart.tab(AppStart.main(), R.id.main_news_layout);
        for (int i = 0; i < 40; i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50); }
        System.out.println("== " + AppStart.texts(news.getWindow().getDecorView()));
        for (String[] l : ApiServer.LOG) System.out.println("LOG " + l[0] + " " + l[1]);
    }
}
