/*
 * Scheduling works on two levels: a Scheduler creates workers, and each AbstractWorker runs tasks
 * in order. The base direct methods create a throwaway worker for each call, run the task on it,
 * and dispose the worker in a finally block, so it is released even when the task throws.
 * Subclasses may override these methods with something cheaper.
 */
package app.reactive;

import app.reactive.disposable.Disposable;

import java.util.concurrent.TimeUnit;

/**
 * Decides on which thread work runs. Subclasses supply workers; direct scheduling falls back to a
 * worker of its own that is disposed once the task has run.
 */
public abstract class Scheduler {

    public Disposable scheduleDirect(Runnable run) {
        // Delegates with a delay of zero.
        return scheduleDirectDelayed(run, 0L, TimeUnit.MILLISECONDS);
    }

    public Disposable scheduleDirectDelayed(Runnable run, long delay, TimeUnit unit) {
        AbstractWorker worker = createWorker();
        worker.scheduleDelayed(() -> {
            try {
                run.run();
            } finally {
                worker.dispose();
            }
        }, delay, unit);
        // Disposing the worker drops the task if it has not started yet.
        return worker;
    }

    public abstract AbstractWorker createWorker();

    /**
     * Runs the tasks given to it one after another. Disposing it drops the tasks not yet run.
     */
    public abstract static class AbstractWorker implements Disposable {

        public Disposable schedule(Runnable run) {
            return scheduleDelayed(run, 0L, TimeUnit.MILLISECONDS);
        }

        public abstract Disposable scheduleDelayed(Runnable run, long delay, TimeUnit unit);

        public long now(TimeUnit unit) {
            // Wall-clock time converted to the requested unit: TimeUnit.SECONDS turns 12,345 ms
            // into 12.
            return unit.convert(System.currentTimeMillis(), TimeUnit.MILLISECONDS);
        }
    }
}
