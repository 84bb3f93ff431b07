/*
 * Builds the four scheduler kinds (single, new-thread, I/O, computation), each in its own nested
 * holder class whose static field is created on first access. Each Callable's call() only reads
 * one holder field, so a holder's scheduler is constructed the first time that call() runs. The
 * static block passes all four callables to AppUtils.callScheduler, and only the I/O result is
 * kept in the public scheduler field.
 */
package app.init;

import app.reactive.Scheduler;
import app.reactive.core.scheduler.ComputationScheduler;
import app.reactive.core.scheduler.IoScheduler;
import app.reactive.core.scheduler.NewThreadScheduler;
import app.reactive.core.scheduler.SingleScheduler;
import app.material.util.AppUtils;

import java.util.concurrent.Callable;

public final class Schedulers {

    /**
     * Set once in the static block from the result of AppUtils.callScheduler for the I/O callable.
     */
    public static final Scheduler scheduler;

    static {
        // The single, new-thread and computation results are discarded here; the I/O result on the
        // next line is the only one stored.
        AppUtils.callScheduler(new Schedulers.SingleCallable());
        AppUtils.callScheduler(new Schedulers.NewThreadCallable());
        scheduler = AppUtils.callScheduler(new Schedulers.IoCallable());
        AppUtils.callScheduler(new Schedulers.ComputationCallable());
    }

    public static final class ComputationCallable implements Callable<Scheduler> {
        @Override
        public Scheduler call() {
            return Schedulers.ComputationHolder.scheduler;
        }
    }

    public static final class IoCallable implements Callable<Scheduler> {
        @Override
        public Scheduler call() {
            return Schedulers.IoHolder.scheduler;
        }
    }

    public static final class NewThreadCallable implements Callable<Scheduler> {
        @Override
        public Scheduler call() {
            return Schedulers.NewThreadHolder.scheduler;
        }
    }

    public static final class SingleCallable implements Callable<Scheduler> {
        @Override
        public Scheduler call() {
            return Schedulers.SingleHolder.scheduler;
        }
    }

    /**
     * The JVM initializes a holder class once, on first access, so every call() returns the same
     * scheduler instance.
     */
    public static final class ComputationHolder {
        public static final Scheduler scheduler = new ComputationScheduler();
    }

    public static final class IoHolder {
        public static final Scheduler scheduler = new IoScheduler();
    }

    public static final class NewThreadHolder {
        public static final Scheduler scheduler = new NewThreadScheduler();
    }

    public static final class SingleHolder {
        public static final Scheduler scheduler = new SingleScheduler();
    }
}
