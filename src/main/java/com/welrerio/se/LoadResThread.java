package com.welrerio.se;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One background worker that loads resources (models, images) off the main thread, in order.
 */
public class LoadResThread {
    private static LoadResThread mInstance;
    /**
     * Protected so UpdateDBThread can extend it and keep its own worker.
     */
    protected LoadResThread() {
    }

    /**
     * One thread runs the tasks one at a time, in the order they were given.
     */
    private final ExecutorService mWorker = Executors.newSingleThreadExecutor();

    public static synchronized LoadResThread getInstance() {
        if (mInstance == null) {
            mInstance = new LoadResThread();
        }
        return mInstance;
    }

    public void process(Runnable runnable) {
        mWorker.execute(runnable);
    }
}
