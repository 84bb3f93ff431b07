/*
 * With a core size of 0 and a SynchronousQueue that holds nothing, each task that finds no idle
 * thread gets a new one, and a keep-alive of 0 ends threads as soon as they are idle.
 */
package app.reactive.core.scheduler;

import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Starts a new thread for each task: the pool keeps no thread once its task is done.
 */
public final class NewThreadScheduler extends ExecutorScheduler {
    public NewThreadScheduler() {
        super(new ThreadPoolExecutor(0, Integer.MAX_VALUE, 0L, TimeUnit.MILLISECONDS, new SynchronousQueue<>(), daemonThreads("RxNewThread")));
    }
}
