/*
 * A single-thread executor with an unbounded queue, so one long task delays every later one.
 */
package app.reactive.core.scheduler;

import java.util.concurrent.Executors;

/**
 * Runs everything on one shared thread, in the order it was given.
 */
public final class SingleScheduler extends ExecutorScheduler {
    public SingleScheduler() {
        super(Executors.newSingleThreadExecutor(daemonThreads("RxSingle")));
    }
}
