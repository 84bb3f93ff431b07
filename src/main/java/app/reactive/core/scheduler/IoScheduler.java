/*
 * Threads are created whenever all are busy and reused while idle; a cached-pool thread that stays
 * idle for sixty seconds ends.
 */
package app.reactive.core.scheduler;

import java.util.concurrent.Executors;

/**
 * For blocking work such as network calls: a cached pool that grows as needed and reuses idle
 * threads.
 */
public final class IoScheduler extends ExecutorScheduler {
    public IoScheduler() {
        super(Executors.newCachedThreadPool(daemonThreads("RxCachedThread")));
    }
}
