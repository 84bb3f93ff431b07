package com.baidu.xclient.gdid.d;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.baidu.xclient.gdid.e.d_2;

/**
 * Receives broadcasts for the action named in a; b is a flag read and written only through the two
 * static helpers.
 */
public class b_2 extends BroadcastReceiver {
    public static String a = "action_tir_mshield";
    public boolean b = true;

    public static boolean a(b_2 receiver) {
        return receiver.b;
    }

    public static boolean a(b_2 receiver, boolean enabled) {
        receiver.b = enabled;
        return enabled;
    }

    /**
     * Handles the incoming broadcast and schedules a task to process it
     *
     * @param context receives information about application environment
     * @param intent  receives information about broadcast intention
     */
    public final void a(final Context context, final Intent intent) {
        // The work moves to the shared task queue so onReceive returns at once; c_2 gets this
        // receiver, the intent and the context.
        com.baidu.xclient.gdid.e.b_2.b().a(new c_2(this, intent, context));
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Any Throwable goes to d_2.a, so nothing escapes onReceive.
        try {
            a(context, intent);
        } catch (Throwable t) {
            d_2.a(t);
        }

    }
}
