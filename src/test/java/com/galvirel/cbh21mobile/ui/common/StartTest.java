package com.galvirel.cbh21mobile.ui.common;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.galvirel.cbh21mobile.AppStart;
import com.galvirel.cbh21mobile.AppTestRunner;
import com.galvirel.cbh21mobile.CBH21Application;
import com.galvirel.cbh21mobile.R;
import com.galvirel.cbh21mobile.TabHostShadow;
import com.galvirel.cbh21mobile.Waits;
import com.galvirel.cbh21mobile.util.FileTools;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 1 and 2 of the start: the splash with its stored launch image, and the introduction of a new version. */
@RunWith(AppTestRunner.class)
@Config(shadows = TabHostShadow.class)
public class StartTest {

    private static File launchDir() {
        return new File(CBH21Application.getInstance().getExternalFilesDir("com.galvirel.cbh21mobile"), "launch");
    }

    static boolean requested(String key) {
        for (String[] request : stubserver.ApiServer.LOG.toArray(new String[0][])) {
            if (request[0].equals(key)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void splashShowsTheStoredImageAndIntroducesANewVersionOnce() throws Exception {
        Activity first = AppStart.splash();
        assertEquals(IntroductionActivity.class, first.getClass());
        // 离开启动页时取得下一次的启动图
        Waits.until("the launch image to be stored", new Callable<Boolean>() {
            public Boolean call() {
                return FileTools.getLastFile(launchDir().getPath()) != null;
            }
        });
        assertTrue(FileTools.getLastFile(launchDir().getPath()).getName().contains("launch_small"));

        ActivityController<LaunchActivity> again = Robolectric.buildActivity(LaunchActivity.class).setup();
        final LaunchActivity second = again.get();
        Waits.until("the stored image to show", new Callable<Boolean>() {
            public Boolean call() {
                return ((ImageView) second.findViewById(R.id.launch_img)).getBackground() instanceof BitmapDrawable;
            }
        });
        assertEquals(MainActivity.class, AppStart.splashOf(again).getClass());
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    public void aScreenWithoutALaunchImageKeepsTheDefault() throws Exception {
        Activity first = AppStart.splash();
        assertEquals(IntroductionActivity.class, first.getClass());
        Waits.until("the launch request", new Callable<Boolean>() {
            public Boolean call() {
                return requested("launch");
            }
        });
        Thread.sleep(300);
        assertNull(FileTools.getLastFile(launchDir().getPath()));
    }
}
