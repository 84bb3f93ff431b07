/*
 * Schedules work on Android's main thread. Each createWorker call makes a new worker around a
 * Handler on the main looper. Every task is wrapped so that it does nothing once its worker is
 * disposed, which covers messages already dequeued when dispose runs. Each message carries the
 * worker as its obj, so dispose drops all of that worker's pending messages with one call, while
 * the Disposable returned per task removes only that task.
 */
package c.a.g.a;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import app.reactive.Scheduler;
import app.reactive.disposable.Disposable;
import app.reactive.disposable.RunnableDisposable;

import java.util.concurrent.TimeUnit;

/**
 * Holds the scheduler of Android's main thread.
 */
public final class a_2 {

    public static final Scheduler a = new MainThreadScheduler();

    /**
     * Posts work to the main looper. The Handler is made per call, so it always belongs to the
     * current main looper.
     */
    public static final class MainThreadScheduler extends Scheduler {
        @Override
        public AbstractWorker createWorker() {
            return new MainThreadWorker(new Handler(Looper.getMainLooper()));
        }
    }

    /**
     * Tasks go to the main looper in the order given, tagged with this worker so that dispose can
     * take back those still waiting.
     */
    public static final class MainThreadWorker extends Scheduler.AbstractWorker {
        public final Handler handler;
        public volatile boolean disposed;

        public MainThreadWorker(Handler handler) {
            this.handler = handler;
        }

        @Override
        public Disposable scheduleDelayed(Runnable run, long delay, TimeUnit unit) {
            Runnable task = () -> {
                if (!disposed) {
                    run.run();
                }
            };
            Message message = Message.obtain(handler, task);
            message.obj = this;
            // Negative delays are clamped to 0, so a delay of -5 ms is sent as an immediate
            // message.
            handler.sendMessageDelayed(message, Math.max(0L, unit.toMillis(delay)));
            return new RunnableDisposable(() -> handler.removeCallbacks(task));
        }

        @Override
        public void dispose() {
            disposed = true;
            handler.removeCallbacksAndMessages(this);
        }
    }
}
