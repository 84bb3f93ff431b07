// Stand-in for the error sink of the background tasks: logs what they throw.
package com.baidu.xclient.gdid.e;

import android.util.Log;

public class d_2 {
    public static void a(Throwable t) {
        Log.e("gdid", "background task failed", t);
    }
}
