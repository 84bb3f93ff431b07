/*
 * Installed as the default uncaught-exception handler, it writes each crash to the log with Log.e
 * and then chains to the handler captured at construction. It must therefore be built before it is
 * installed, while the old default is still in place.
 */
package app.base.core;

import android.util.Log;

/**
 * Logs every uncaught exception, then hands it on to the handler that was the default before this
 * one was made.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private static final String TAG = "CrashHandler";

    private final Thread.UncaughtExceptionHandler previous;

    public CrashHandler() {
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // A CrashHandler already in place (the application created again) is skipped, so each
        // crash is logged once.
        previous = current instanceof CrashHandler ? ((CrashHandler) current).previous : current;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        Log.e(TAG, "Uncaught exception in thread " + thread.getName(), throwable);
        // previous is null when no default existed at construction, and the crash is then only
        // logged.
        if (previous != null) {
            previous.uncaughtException(thread, throwable);
        }
    }
}
