package com.galvirel.cbh21mobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBroadcastReceiver;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The host's part of delivering broadcasts one after another, as a phone does: Robolectric gives a
 * receiver the pending result of a broadcast when it posts the delivery, so a second broadcast posted
 * to the same receiver before the first is delivered took the first one's result. Each delivery here
 * gets the result it was posted with.
 */
@Implements(BroadcastReceiver.class)
public class BroadcastReceiverShadow extends ShadowBroadcastReceiver {

    @RealObject
    BroadcastReceiver realReceiver;

    /**
     * Results are kept in posting order; each delivery takes the oldest, as deliveries arrive in
     * the order they were posted.
     */
    private final Deque<BroadcastReceiver.PendingResult> posted = new ArrayDeque<BroadcastReceiver.PendingResult>();

    @Implementation
    protected void setPendingResult(BroadcastReceiver.PendingResult result) {
        posted.add(result);
        // The field is still set when posting, so code reading it before delivery finds the newest
        // result.
        ReflectionHelpers.setField(realReceiver, "mPendingResult", result);
    }

    @Override
    public void onReceive(Context context, Intent intent, AtomicBoolean abort) {
        // The queue is empty when onReceive is reached without a posted result; the field is then
        // left as it is.
        if (!posted.isEmpty()) {
            ReflectionHelpers.setField(realReceiver, "mPendingResult", posted.poll());
        }
        super.onReceive(context, intent, abort);
    }
}
