/*
 * Turns a d_2 into an observable. Each subscribe builds a fresh emitter and hands it to the
 * observer through g before the source runs, so the observer can dispose even while the source is
 * working. The source then runs on the subscribing thread. An exception from the source goes down
 * the emitter's error path unless throwIfFatal rethrows it. The emitter forwards at most one error
 * and then marks itself DISPOSED.
 */
package c.a.j.e.a;

import app.material.util.AppUtils;
import app.reactive.disposable.Disposable;

import c.a.d_2;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Observable made from a d_2: every subscriber gets its own emitter and its own run of the source.
 */
public final class b_2<T> extends c.a.b_2<T> {

    public final d_2<T> source;

    public b_2(d_2<T> source) {
        this.source = source;
    }

    @Override
    protected void b(c.a.e<? super T> observer) {
        a_2<T> emitter = new a_2<>(observer);
        observer.g(emitter);
        try {
            source.a(emitter);
        } catch (Throwable ex) {
            AppUtils.throwIfFatal(ex);
            emitter.a(ex);
        }
    }

    /**
     * The emitter. It holds the observer in a and its own state in the reference, which becomes
     * DISPOSED once it is disposed or has signalled an error.
     */
    public static final class a_2<T> extends AtomicReference<Disposable> implements c.a.c_2<T>, Disposable {

        public final c.a.e<? super T> a;

        public a_2(c.a.e<? super T> observer) {
            this.a = observer;
        }

        @Override
        public void a(Throwable error) {
            if (error == null) {
                error = new NullPointerException("onError called with null. Null values are generally not allowed in 2.x operators and sources.");
            }
            // An error arriving after disposal, or after an earlier error, goes to reportError
            // instead of the observer.
            if (get() == c.a.j.a.b_2.DISPOSED) {
                AppUtils.reportError(error);
                return;
            }
            try {
                a.e(error);
            } finally {
                // Disposed in finally, so the emitter ends up DISPOSED even if the observer's e
                // throws.
                dispose();
            }
        }

        @Override
        public void dispose() {
            c.a.j.a.b_2.dispose(this);
        }
    }
}
