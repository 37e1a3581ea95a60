/*
 * Starts the app through AppStart and LaunchActivity. It checks the splash's launch image, the
 * introduction for a new version, and the token check run by autoLoginOpenFire. Launch images are
 * looked for in the launch folder under the external files dir, through FileTools.getLastFile. In
 * the first test the second half depends on the first. The image stored by the first splash is
 * what the second LaunchActivity shows, and that second start leads to MainActivity instead of the
 * introduction.
 */
package com.galvirel.cbh21mobile.ui.common;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.galvirel.cbh21mobile.AppStart;
import com.galvirel.cbh21mobile.AppTestRunner;
import com.galvirel.cbh21mobile.CBH21Application;
import com.galvirel.cbh21mobile.R;
import com.galvirel.cbh21mobile.TabHostShadow;
import com.galvirel.cbh21mobile.Waits;
import com.galvirel.cbh21mobile.ui.im.service.XMPPService;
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

/** Jobs 1, 2 and 7 of the start: the splash with its stored launch image, the introduction of a new version, the token check. */
@RunWith(AppTestRunner.class)
@Config(shadows = TabHostShadow.class)
public class StartTest {

    /**
     * The folder the launch image is stored in, under the app's external files dir.
     */
    private static File launchDir() {
        return new File(CBH21Application.getInstance().getExternalFilesDir("com.galvirel.cbh21mobile"), "launch");
    }

    /**
     * True once at least one request with this key has been logged.
     */
    static boolean requested(String key) {
        return !AppStart.requests(key).isEmpty();
    }

    @Test
    public void splashShowsTheStoredImageAndIntroducesANewVersionOnce() throws Exception {
        Activity first = AppStart.splash();
        // The first start goes to the introduction screen.
        assertEquals(IntroductionActivity.class, first.getClass());
        // 离开启动页时取得下一次的启动图
        Waits.until("the launch image to be stored", new Callable<Boolean>() {
            public Boolean call() {
                return FileTools.getLastFile(launchDir().getPath()) != null;
            }
        });
        // Under the default qualifiers the stored file's name contains launch_small; the xxhdpi
        // test below expects no file at all.
        assertTrue(FileTools.getLastFile(launchDir().getPath()).getName().contains("launch_small"));

        // setup runs the full create, start and resume sequence on a second LaunchActivity.
        ActivityController<LaunchActivity> again = Robolectric.buildActivity(LaunchActivity.class).setup();
        final LaunchActivity second = again.get();
        Waits.until("the stored image to show", new Callable<Boolean>() {
            public Boolean call() {
                // A BitmapDrawable background means an image from the stored file replaced the
                // layout's default.
                return ((ImageView) second.findViewById(R.id.launch_img)).getBackground() instanceof BitmapDrawable;
            }
        });
        // The second start skips the introduction and leads to MainActivity.
        assertEquals(MainActivity.class, AppStart.splashOf(again).getClass());
    }

    @Test
    public void aValidStoredTokenStartsTheChatServiceAndAnInvalidOneNothing() throws Exception {
        final CBH21Application app = CBH21Application.getInstance();
        // Each getNextStartedService call removes one intent, so this loop empties the queue and
        // later checks see only autoLoginOpenFire's services.
        while (shadowOf(app).getNextStartedService() != null) {
            // the services the application starts by itself
        }
        // The stored account holds an expired token, which the server's checkToken answer rejects.
        AppStart.account("u1001", "u1001", "tk-expired", "13800000001");
        app.autoLoginOpenFire();
        Waits.until("the token check", new Callable<Boolean>() {
            public Boolean call() {
                return requested("checkToken");
            }
        });
        // Nothing happening cannot be waited for, so a short sleep and a looper idle let the
        // response be handled before absence is asserted.
        Thread.sleep(300);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());
        // A rejected token leaves the stored token and phone number as they were.
        assertEquals("tk-expired", app.getToken());
        assertEquals("13800000001", app.getPhoneNum());

        AppStart.account("u1001", "u1001", "tk-u1001", "13800000001");
        app.autoLoginOpenFire();
        Waits.until("the chat service to start", new Callable<Boolean>() {
            public Boolean call() {
                // peekNextStartedService does not remove the intent, so it can be taken below.
                return shadowOf(app).peekNextStartedService() != null;
            }
        });
        Intent chat = shadowOf(app).getNextStartedService();
        assertEquals(XMPPService.class.getName(), chat.getComponent().getClassName());
        // The default of 0 makes a missing redirectType extra fail the check.
        assertEquals(1, chat.getIntExtra("redirectType", 0));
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
        // The sleep gives a download time to happen after the request before the folder is checked
        // for being empty.
        Thread.sleep(300);
        assertNull(FileTools.getLastFile(launchDir().getPath()));
    }
}
