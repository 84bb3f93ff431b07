/*
 * Moves signals from the upstream thread to a worker. f, e and a store a value or the terminal
 * state and call schedule, and run drains the queue to the downstream on the worker. The
 * AtomicInteger value counts schedule calls that no drain has covered yet. Only the step from 0 to
 * 1 submits run, and run keeps looping until it has paid off every count. So a single drain runs
 * at a time and delivers in arrival order.
 */
package c.a.j.e.a;

import app.material.util.AppUtils;
import app.reactive.Scheduler;
import app.reactive.disposable.Disposable;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Observe-on step: queues every signal from upstream and replays them, in order, to the downstream
 * observer on the worker's thread. The counter this class extends counts pending drains.
 */
public final class c_2<T> extends AtomicInteger implements c.a.e<T>, Disposable, Runnable {

    public final c.a.e<? super T> downstream;
    public final Scheduler.AbstractWorker worker;
    /**
     * When false, run delivers an error as soon as it sees one and drops the queued values; when
     * true, the queued values go out first.
     */
    public final boolean delayError;
    public final Queue<T> queue = new ConcurrentLinkedQueue<>();

    /**
     * Set in g; dispose copes with it still being null.
     */
    public Disposable upstream;
    public Throwable error;
    public volatile boolean done;
    public volatile boolean disposed;

    /**
     * bufferSize is the queue's chunk size in the original operator; this queue grows as needed,
     * so it is not used.
     */
    public c_2(c.a.e<? super T> downstream, Scheduler.AbstractWorker worker, boolean delayError, int bufferSize) {
        this.downstream = downstream;
        this.worker = worker;
        this.delayError = delayError;
    }

    @Override
    public void g(Disposable d) {
        upstream = d;
        downstream.g(this);
    }

    @Override
    public void f(T value) {
        if (done) {
            return;
        }
        queue.offer(value);
        schedule();
    }

    @Override
    public void e(Throwable err) {
        if (done) {
            AppUtils.reportError(err);
            return;
        }
        // Written before the volatile done, so the draining thread sees it.
        error = err;
        done = true;
        schedule();
    }

    @Override
    public void a() {
        if (done) {
            return;
        }
        done = true;
        schedule();
    }

    @Override
    public void dispose() {
        if (!disposed) {
            disposed = true;
            if (upstream != null) {
                upstream.dispose();
            }
            worker.dispose();
            // The increment keeps any later schedule from submitting a drain. If no drain was
            // active, the queue is cleared here; otherwise the active drain sees disposed and
            // clears it itself.
            if (getAndIncrement() == 0) {
                queue.clear();
            }
        }
    }

    /** Only the first of overlapping calls puts a drain on the worker. */
    void schedule() {
        if (getAndIncrement() == 0) {
            worker.schedule(this);
        }
    }

    @Override
    public void run() {
        // missed starts at 1 for the schedule call that submitted this run. Example: if two more
        // signals called schedule meanwhile, the counter is 3. addAndGet(-1) leaves 2, so the loop
        // drains again, and addAndGet(-2) then reaches 0 if nothing else arrived.
        int missed = 1;
        for (;;) {
            for (;;) {
                if (disposed) {
                    queue.clear();
                    return;
                }
                // done is read before polling. If the queue is then empty, every value offered
                // before done was set has already been taken, so terminating cannot skip a value.
                boolean d = done;
                if (d && !delayError && error != null) {
                    finish();
                    return;
                }
                T value = queue.poll();
                if (value == null) {
                    if (d) {
                        finish();
                        return;
                    }
                    break;
                }
                downstream.f(value);
            }
            missed = addAndGet(-missed);
            if (missed == 0) {
                return;
            }
        }
    }

    /** Delivers the terminal signal once and releases the worker. */
    void finish() {
        // Setting disposed first makes a later dispose call do nothing and makes any further pass
        // of run return at once.
        disposed = true;
        queue.clear();
        try {
            if (error != null) {
                downstream.e(error);
            } else {
                downstream.a();
            }
        } finally {
            worker.dispose();
        }
    }
}
