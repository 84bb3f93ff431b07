/*
 * Wraps a source and a Scheduler. Subscribing through b creates a SubscribeOnObserver and hands it
 * to the observer through g. It then schedules a DirectRunnable that subscribes the source with
 * that same observer on the scheduler's thread. The SubscribeOnObserver forwards f, e and a
 * unchanged, and its two references hold the handles needed to cancel both the scheduled task and
 * the source.
 */
package app.reactive.core.operator.task;

import app.reactive.Scheduler;
import app.reactive.disposable.Disposable;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Subscribe-on step: the source is subscribed on the scheduler's thread, so the source's work runs
 * there. The observer is told of the subscription at once, on the calling thread.
 */
public final class ScheduledTask<T> extends c.a.b_2<T> {

    public final c.a.b_2<T> source;
    public final Scheduler scheduler;

    public ScheduledTask(c.a.b_2<T> source, Scheduler scheduler) {
        this.source = source;
        this.scheduler = scheduler;
    }

    @Override
    protected void b(c.a.e<? super T> observer) {
        SubscribeOnObserver<T> parent = new SubscribeOnObserver<>(observer);
        // Called before scheduling, so the observer holds a handle it can dispose even before the
        // source is subscribed.
        observer.g(parent);
        // The scheduled task's handle is kept in parent.task, so dispose can cancel the task if
        // the source has not started yet.
        c.a.j.a.b_2.set(parent.task, scheduler.scheduleDirect(new DirectRunnable(parent)));
    }

    /** The task handed to the scheduler: subscribes the source on whatever thread runs it. */
    public final class DirectRunnable implements Runnable {
        public final SubscribeOnObserver<T> parent;

        public DirectRunnable(SubscribeOnObserver<T> parent) {
            this.parent = parent;
        }

        @Override
        public void run() {
            // Runs on the scheduler's thread, so the source's work and its signals start from
            // there.
            source.a(parent);
        }
    }

    /**
     * Passes the signals on, and keeps the source's own subscription (received in g) so that it is
     * not reported to the observer a second time. Disposing cancels the task and the source.
     */
    public static final class SubscribeOnObserver<T> implements c.a.e<T>, Disposable {
        public final c.a.e<? super T> downstream;
        public final AtomicReference<Disposable> upstream = new AtomicReference<>();
        public final AtomicReference<Disposable> task = new AtomicReference<>();

        public SubscribeOnObserver(c.a.e<? super T> downstream) {
            this.downstream = downstream;
        }

        @Override
        public void g(Disposable d) {
            c.a.j.a.b_2.set(upstream, d);
        }

        @Override
        public void f(T value) {
            downstream.f(value);
        }

        @Override
        public void e(Throwable error) {
            downstream.e(error);
        }

        @Override
        public void a() {
            downstream.a();
        }

        @Override
        public void dispose() {
            c.a.j.a.b_2.dispose(upstream);
            c.a.j.a.b_2.dispose(task);
        }
    }
}
