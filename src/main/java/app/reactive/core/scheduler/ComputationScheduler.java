/*
 * The pool size is fixed at construction: 8 cores give 8 threads, and further tasks wait in the
 * pool's queue.
 */
package app.reactive.core.scheduler;

import java.util.concurrent.Executors;

/**
 * For CPU-bound work: a fixed pool with one thread per processor core.
 */
public final class ComputationScheduler extends ExecutorScheduler {
    public ComputationScheduler() {
        super(Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors(), daemonThreads("RxComputation")));
    }
}
