package com.galvirel.cbh21mobile.ui.im;

import android.app.AlarmManager;
import android.app.PendingIntent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * The host's part of the alarm service as on the phones the app targets (targetSdkVersion 19): an alarm
 * set or cancelled with no PendingIntent is logged and ignored there, where Robolectric's shadow throws.
 */
@Implements(AlarmManager.class)
public class PhoneAlarms extends ShadowAlarmManager {

    @Implementation
    @Override
    protected void set(int type, long triggerAtTime, PendingIntent operation) {
        // Only a null operation is dropped. Any other goes to Robolectric's shadow, so the alarm
        // is still recorded.
        if (operation != null) {
            super.set(type, triggerAtTime, operation);
        }
    }

    @Implementation
    @Override
    protected void cancel(PendingIntent operation) {
        // A null cancel is dropped, the same as set.
        if (operation != null) {
            super.cancel(operation);
        }
    }
}
