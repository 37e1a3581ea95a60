package com.galvirel.cbh21mobile.ui.im;

import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

/**
 * The host's part of sounds as on the phones the app targets: a ringtone is had for any address (one that
 * cannot be read just stays silent), where Robolectric gives none.
 */
@Implements(RingtoneManager.class)
public class PhoneRingtones {

    @Implementation
    protected static Ringtone getRingtone(Context context, Uri uri) {
        // Gives a ringtone for any uri, including one that cannot be read, so callers never get
        // null.
        return Shadow.newInstanceOf(Ringtone.class);
    }

    /** The ringtone: a host has no speaker. */
    @Implements(Ringtone.class)
    public static class Silent {
        @Implementation
        protected void play() {
        }
    }
}
