package com.galvirel.cbh21mobile;

import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.Callable;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Waiting on the paused main looper, its clock moving with the time waited, for work that other threads (Volley, timers) post to it. */
public class Waits {

    public static void until(String what, Callable<Boolean> done) throws Exception {
        // The limit is 15 s of wall time. Each round moves the looper clock 20 ms and sleeps 20
        // ms, so there are at most 750 rounds.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            // the main looper's clock moves with the time waited, so delayed posts come due too
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (done.call()) {
                return;
            }
            // The sleep gives Volley and timer threads time to finish and post to the main looper.
            Thread.sleep(20);
        }
        // This throws AssertionError and ends the test.
        fail("timed out waiting for " + what);
    }
}
