/*
 * Runs background tasks on one lazily created pool with a thread for each available processor;
 * tasks beyond that count wait in the pool's queue. Every caller shares this pool.
 */
package com.brivitor.tw.bean.download;

import android.util.Log;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ThreadOperator {

    private final static int cpuCount = Runtime.getRuntime().availableProcessors();
    private static volatile ExecutorService executor = null;

    private static Executor getExecutor() {
        // Double-checked locking: the volatile field lets calls skip the lock once the pool
        // exists, and the inner check stops racing threads from building two pools.
        if (ThreadOperator.executor == null) {
            synchronized (ThreadOperator.class) {
                if (ThreadOperator.executor == null) {
                    ThreadOperator.executor = Executors.newFixedThreadPool(cpuCount);
                    Log.d("ThreadOperator", "CPU_COUNT" + cpuCount);
                }
            }
        }

        return ThreadOperator.executor;
    }

    public static void execute(Runnable runnable) {
        ThreadOperator.getExecutor().execute(runnable);
    }
}
