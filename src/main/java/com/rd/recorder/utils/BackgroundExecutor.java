package com.rd.recorder.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One background thread (a daemon) for work off the main thread.
 */
public final class BackgroundExecutor {
    /**
     * Tasks run one at a time in the order given; the daemon flag keeps this thread from holding
     * the JVM open.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "RecorderBackground");
        t.setDaemon(true);
        return t;
    });

    public static void execute(Runnable task) {
        EXECUTOR.execute(task);
    }
}
