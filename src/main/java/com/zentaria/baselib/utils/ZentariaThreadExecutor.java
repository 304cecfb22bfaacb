/*
 * Wraps a single lazily created cached thread pool, which starts threads as tasks need them and
 * reuses idle ones; execute() hands a task to it without waiting.
 */
package com.zentaria.baselib.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 后台线程池: one shared pool for background work.
 */
public class ZentariaThreadExecutor {
    private final ExecutorService executor = Executors.newCachedThreadPool();

    private static class ZentariaThreadExecutorHolder {
        private static final ZentariaThreadExecutor INSTANCE = new ZentariaThreadExecutor();
    }

    public static ZentariaThreadExecutor getInstance() {
        return ZentariaThreadExecutorHolder.INSTANCE;
    }

    public void execute(Runnable runnable) {
        executor.execute(runnable);
    }
}
