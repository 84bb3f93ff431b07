/*
 * Gives every concrete scheduler the same machinery over an Executor. Direct tasks are wrapped in
 * a FutureTask and submitted at once, or after a delay through the shared TIMER, which submits
 * them only when they fall due. Workers queue their tasks and drain them one at a time on the
 * executor, skipping disposed ones. Every task body runs through runReporting.
 */
package app.reactive.core.scheduler;

import app.material.util.AppUtils;
import app.reactive.Scheduler;
import app.reactive.core.disposable.EmptyDisposable;
import app.reactive.disposable.Disposable;
import app.reactive.disposable.RunnableDisposable;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Base of the schedulers that run work on their own daemon threads. Delays are kept by one shared
 * timer thread, which hands each task to the executor when it falls due.
 */
public abstract class ExecutorScheduler extends Scheduler {

    /**
     * Static and shared by all schedulers; its single daemon thread only waits out delays, while
     * the task bodies run on the executors.
     */
    public static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor(daemonThreads("RxTimer"));

    public final Executor executor;

    protected ExecutorScheduler(Executor executor) {
        this.executor = executor;
    }

    /** Makes daemon threads named prefix-1, prefix-2, ... so they never keep the process alive. */
    public static ThreadFactory daemonThreads(String prefix) {
        AtomicInteger count = new AtomicInteger();
        // The counter belongs to each factory, so each pool numbers its threads from 1.
        return run -> {
            Thread thread = new Thread(run, prefix + "-" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        };
    }

    /**
     * Runs a task and reports what it throws, as a FutureTask would otherwise keep it silently and
     * a worker's drain would stop on it.
     */
    public static void runReporting(Runnable run) {
        try {
            run.run();
        } catch (Throwable ex) {
            AppUtils.throwIfFatal(ex);
            AppUtils.reportError(ex);
        }
    }

    @Override
    public Disposable scheduleDirect(Runnable run) {
        // The FutureTask makes the task cancellable: cancel(true) interrupts a running task, and a
        // task that has not started never runs.
        FutureTask<Void> task = new FutureTask<>(() -> runReporting(run), null);
        executor.execute(task);
        return new RunnableDisposable(() -> task.cancel(true));
    }

    @Override
    public Disposable scheduleDirectDelayed(Runnable run, long delay, TimeUnit unit) {
        if (delay <= 0) {
            return scheduleDirect(run);
        }
        FutureTask<Void> task = new FutureTask<>(() -> runReporting(run), null);
        ScheduledFuture<?> timer = TIMER.schedule(() -> executor.execute(task), delay, unit);
        return new RunnableDisposable(() -> {
            // Both stages are cancelled: the timer while the delay is still pending, and the task
            // if it has already been submitted.
            timer.cancel(false);
            task.cancel(true);
        });
    }

    @Override
    public AbstractWorker createWorker() {
        // Each worker has its own queue but shares the scheduler's executor, so separate workers
        // run concurrently while each keeps its own order.
        return new ExecutorWorker(executor);
    }

    /**
     * Runs its tasks one at a time and in the order given, on the executor's threads. wip counts
     * the tasks not yet accounted for by the running drain.
     */
    public static final class ExecutorWorker extends AbstractWorker implements Runnable {
        public final Executor executor;
        public final Queue<Task> queue = new ConcurrentLinkedQueue<>();
        public final AtomicInteger wip = new AtomicInteger();
        public volatile boolean disposed;

        public ExecutorWorker(Executor executor) {
            this.executor = executor;
        }

        @Override
        public Disposable schedule(Runnable run) {
            return enqueue(new Task(run));
        }

        @Override
        public Disposable scheduleDelayed(Runnable run, long delay, TimeUnit unit) {
            if (delay <= 0) {
                return schedule(run);
            }
            Task task = new Task(run);
            // The task joins the queue only when it falls due; a task disposed while waiting is
            // still queued, but the drain skips it.
            ScheduledFuture<?> timer = TIMER.schedule(() -> enqueue(task), delay, unit);
            return new RunnableDisposable(() -> {
                // The task is marked first, so it is skipped even if the timer has already queued
                // it.
                task.disposed = true;
                timer.cancel(false);
            });
        }

        public Disposable enqueue(Task task) {
            if (disposed) {
                // A disposed worker accepts nothing and returns a handle whose dispose does
                // nothing.
                return EmptyDisposable.INSTANCE;
            }
            queue.offer(task);
            // Only the first of overlapping enqueues starts a drain on the executor.
            if (wip.getAndIncrement() == 0) {
                executor.execute(this);
            }
            return task;
        }

        @Override
        public void run() {
            // missed is the number of enqueues this pass must account for, starting with the one
            // that launched the drain.
            int missed = 1;
            for (;;) {
                Task task;
                while ((task = queue.poll()) != null) {
                    // Disposal stops the drain before the next task and drops everything left in
                    // the queue.
                    if (disposed) {
                        queue.clear();
                        return;
                    }
                    if (!task.disposed) {
                        runReporting(task.run);
                    }
                }
                // Example: two racing enqueues push wip to 2 but start only one drain. After both
                // tasks run, wip drops to 1, so the loop polls once more, finds nothing, drops wip
                // to 0 and returns. A task added between the last poll and this line keeps wip
                // above 0 and is picked up on the next pass.
                missed = wip.addAndGet(-missed);
                if (missed == 0) {
                    return;
                }
            }
        }

        @Override
        public void dispose() {
            // Takes effect at the drain's next poll; a task already running finishes.
            disposed = true;
        }
    }

    /** A worker's queued task; disposing it makes the drain skip it. */
    public static final class Task implements Disposable {
        public final Runnable run;
        public volatile boolean disposed;

        public Task(Runnable run) {
            this.run = run;
        }

        @Override
        public void dispose() {
            disposed = true;
        }
    }
}
