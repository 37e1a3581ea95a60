package com.galvirel.cbh21mobile;

import android.os.Environment;

import org.robolectric.DefaultTestLifecycle;
import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Method;

import stubserver.ApiServer;

/**
 * The host's part of a phone: its storage card is mounted, as on the phones the app was made for.
 * Each test starts with an empty request log of the stand-in server.
 */
public class PhoneLifecycle extends DefaultTestLifecycle {

    @Override
    public void beforeTest(Method method) {
        super.beforeTest(method);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ApiServer.LOG.clear();
    }
}
