// Stand-in for the shared background task queue: one daemon thread runs the tasks in order.
package com.baidu.xclient.gdid.e;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * b returns one shared instance, so every caller queues onto the same ordered thread.
 */
public class b_2 {
    private static final b_2 INSTANCE = new b_2();

    private final ExecutorService executor = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "gdid-queue");
        thread.setDaemon(true);
        return thread;
    });

    public static b_2 b() {
        return INSTANCE;
    }

    /** Queues the task; a Throwable it throws goes to d_2.a. */
    public void a(Runnable task) {
        executor.execute(() -> {
            try {
                task.run();
            } catch (Throwable t) {
                d_2.a(t);
            }
        });
    }
}
