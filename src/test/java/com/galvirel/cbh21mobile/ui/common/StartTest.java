package com.galvirel.cbh21mobile.ui.common;

import android.content.Intent;
import android.os.Looper;

import com.galvirel.cbh21mobile.AppTestRunner;
import com.galvirel.cbh21mobile.TabHostShadow;
import com.galvirel.cbh21mobile.Waits;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
@Config(shadows = TabHostShadow.class)
public class StartTest {

    @Test
    public void splashShowsIntroductionOnANewVersionThenMain() throws Exception {
        ActivityController<LaunchActivity> launch = Robolectric.buildActivity(LaunchActivity.class).setup();
        final LaunchActivity activity = launch.get();
        final ShadowActivity splash = shadowOf(activity);
        Waits.until("the splash to fade", new Callable<Boolean>() {
            public Boolean call() {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
                return activity.isFinishing();
            }
        });
        Intent next = splash.getNextStartedActivity();
        assertEquals(IntroductionActivity.class.getName(), next.getComponent().getClassName());
    }
}
