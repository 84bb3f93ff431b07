// Stand-in for the background handling of a broadcast received by b_2: handles it once, while the
// receiver's flag allows, then clears the flag.
package com.baidu.xclient.gdid.d;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class c_2 implements Runnable {
    private final b_2 receiver;
    private final Intent intent;
    private final Context context;

    public c_2(b_2 receiver, Intent intent, Context context) {
        this.receiver = receiver;
        this.intent = intent;
        this.context = context;
    }

    @Override
    public void run() {
        if (b_2.a(receiver) && intent != null && b_2.a.equals(intent.getAction())) {
            Log.i("gdid", "handled " + intent.getAction() + " in " + context.getPackageName());
            b_2.a(receiver, false);
        }
    }
}
