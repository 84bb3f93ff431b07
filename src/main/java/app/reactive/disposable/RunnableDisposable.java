/*
 * getAndSet(null) is atomic, so if two threads dispose at once, only one receives the Runnable and
 * runs it while the other sees null.
 */
package app.reactive.disposable;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Runs the given Runnable on the first dispose only; later calls do nothing.
 */
public final class RunnableDisposable extends AtomicReference<Runnable> implements Disposable {

    public RunnableDisposable(Runnable run) {
        super(run);
    }

    @Override
    public void dispose() {
        Runnable run = getAndSet(null);
        if (run != null) {
            run.run();
        }
    }
}
