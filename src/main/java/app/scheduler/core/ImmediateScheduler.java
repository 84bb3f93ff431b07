/*
 * Runs scheduled work on the calling thread instead of on a pool. Direct scheduling runs the task
 * at once, and delayed direct scheduling first blocks the caller for the delay. A Worker keeps a
 * priority queue of TimedRunnable entries ordered by execution time and then by an insertion
 * sequence number. The wip counter makes whichever caller raises it from zero drain the queue,
 * while callers that arrive during a drain only add their entry. Delayed worker tasks are wrapped
 * in SleepingRunnable, which blocks the draining thread until the due time.
 */
package app.scheduler.core;

import app.reactive.Scheduler;
import app.reactive.core.disposable.EmptyDisposable;
import app.reactive.core.operator.task.ScheduledTask;
import app.reactive.disposable.Disposable;
import app.reactive.disposable.RunnableDisposable;
import app.material.util.AppUtils;

import java.util.Objects;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public final class ImmediateScheduler extends Scheduler {

    public static final ImmediateScheduler instance;

    static {
        instance = new ImmediateScheduler();
    }

    @Override
    public Disposable scheduleDirect(Runnable run) {
        ((ScheduledTask.DirectRunnable) run).run();
        return EmptyDisposable.INSTANCE;
    }

    @Override
    public Disposable scheduleDirectDelayed(Runnable run, long delay, TimeUnit unit) {
        try {
            // Blocks the caller for the whole delay. If the sleep is interrupted, the interrupt
            // flag is restored, the error is reported and the task does not run.
            unit.sleep(delay);
            Objects.requireNonNull(run, "run is null");
            run.run();
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            AppUtils.reportError(ex);
        }
        return EmptyDisposable.INSTANCE;
    }

    @Override
    public Scheduler.AbstractWorker createWorker() {
        return new Worker();
    }

    /**
     * Wraps a delayed worker task so it waits until execTime on the thread that drains the queue.
     */
    public static final class SleepingRunnable implements Runnable {
        public final Runnable task;
        public final Worker worker;
        public final long execTime;

        public SleepingRunnable(Runnable task, Worker worker, long execTime) {
            this.task = task;
            this.worker = worker;
            this.execTime = execTime;
        }

        @Override
        public void run() {
            // Disposal is checked both before and after the sleep, so disposing the worker while
            // this waits stops the task from running.
            if (worker.disposed) {
                return;
            }

            long now = worker.now(TimeUnit.MILLISECONDS);
            if (execTime > now) {
                try {
                    // Example: with execTime 1500 and now 1200, this sleeps 300 ms. When the time
                    // has already passed, the task runs with no sleep.
                    Thread.sleep(execTime - now);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    AppUtils.reportError(e);
                    return;
                }
            }

            if (worker.disposed) {
                return;
            }

            task.run();
        }
    }

    /**
     * A queue entry whose order sets the run order: earlier execTime first, then smaller count.
     */
    public static final class TimedRunnable implements Comparable<TimedRunnable> {
        public final Runnable block;
        public final int count;
        public final long execTime;

        public volatile boolean disposed;

        public TimedRunnable(Runnable block, Long execTime, int count) {
            this.block = block;
            this.execTime = execTime;
            this.count = count;
        }

        @Override
        public int compareTo(TimedRunnable that) {
            long execTime = this.execTime;
            long thatExecTime = that.execTime;
            // Compares the longs directly instead of subtracting them, so a large gap cannot
            // overflow the int result.
            int result = execTime < thatExecTime ? -1 : (execTime > thatExecTime ? 1 : 0);
            if (result == 0) {
                int count = this.count;
                int thatCount = that.count;

                // On equal times the lower count, which was enqueued earlier, comes first.
                // Example: two entries at 1000 ms with counts 3 and 5 run in that order, which
                // keeps first-in, first-out order for equal times.
                return count < thatCount ? -1 : (count <= thatCount ? 0 : 1);
            }
            return result;
        }
    }

    public static final class Worker extends Scheduler.AbstractWorker implements Disposable {

        public volatile boolean disposed;
        /**
         * Supplies a rising sequence number to each entry as the tie-breaker in compareTo.
         */
        public final AtomicInteger counter = new AtomicInteger();
        /**
         * Counts enqueues not yet accounted for by the drain loop. Zero means no thread is
         * draining.
         */
        public final AtomicInteger wip = new AtomicInteger();
        public final PriorityBlockingQueue<TimedRunnable> queue = new PriorityBlockingQueue<>();

        /**
         * Cancels one entry: the flag stops the drain loop from running it, and removing it drops
         * it from the queue.
         */
        public final class DisposeTask implements Runnable {
            public final TimedRunnable task;

            public DisposeTask(TimedRunnable task) {
                this.task = task;
            }

            @Override
            public void run() {
                task.disposed = true;
                queue.remove(task);
            }
        }

        public Worker() {
        }

        @Override
        public Disposable schedule(Runnable runnable) {
            return enqueue(runnable, now(TimeUnit.MILLISECONDS));
        }

        @Override
        public Disposable scheduleDelayed(Runnable block, long delayTime, TimeUnit unit) {
            // Example: now 1000 ms with a delay of 2 seconds gives execTime 3000, which is both
            // the queue priority and the sleep target.
            long execTime = now(TimeUnit.MILLISECONDS) + unit.toMillis(delayTime);

            block = new SleepingRunnable(block, this, execTime);

            return enqueue(block, execTime);
        }

        @Override
        public void dispose() {
            // Only sets the flag. The drain loop clears the queue on its next pass, and later
            // enqueue calls return at once.
            disposed = true;
        }

        public Disposable enqueue(Runnable block, long execTime) {

            if (disposed) {
                return EmptyDisposable.INSTANCE;
            }

            // incrementAndGet gives each entry a distinct count, so ties on execTime keep a fixed
            // order.
            TimedRunnable timedRunnable = new TimedRunnable(block, execTime, counter.incrementAndGet());
            queue.add(timedRunnable);

            // Only the first caller drains the queue; later callers just enqueue.
            if (wip.getAndIncrement() == 0) {

                // missed is the share of wip this drainer has already accounted for, starting with
                // its own increment.
                int missed = 1;
                PriorityBlockingQueue<TimedRunnable> q = queue;

                do {
                    if (disposed) {
                        q.clear();
                        // Once disposed, pending entries are dropped without running.
                        return EmptyDisposable.INSTANCE;
                    }

                    TimedRunnable poll = q.poll();
                    if (poll == null) {
                        // Leaves only when no enqueue arrived since the last check. Example: two
                        // callers enqueue during a drain, so wip is 3. The first empty poll
                        // subtracts 1, leaving 2, and the loop polls again. The next empty poll
                        // subtracts 2, which reaches 0 and exits.
                        missed = wip.addAndGet(-missed);
                        if (missed == 0) {
                            return EmptyDisposable.INSTANCE;
                        }
                    } else if (!poll.disposed)
                        poll.block.run();

                } while (true);
            }

            // Only a caller that did not drain gets a cancelling disposable. The draining caller's
            // own entry has already run by the time its loop returns.
            return new RunnableDisposable(new DisposeTask(timedRunnable));
        }

    }
}
