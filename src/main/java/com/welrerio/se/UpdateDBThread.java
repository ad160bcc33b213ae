package com.welrerio.se;

/**
 * One background worker that writes to the database off the main thread, in order.
 */
public class UpdateDBThread extends LoadResThread {
    /**
     * Its own instance, and so its own worker, apart from the resource loader's.
     */
    private static UpdateDBThread mInstance;

    public static synchronized UpdateDBThread getInstance() {
        if (mInstance == null) {
            mInstance = new UpdateDBThread();
        }
        return mInstance;
    }
}
