package com.welrerio.se;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.welrerio.se.download.market.DownloadManager;
import com.welrerio.se.home3d.SEHomeDataBaseHelper;
import com.welrerio.se.server.MarketServer;

import java.io.File;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/** Shared steps of the tests: fresh singletons, the market server stand-in, waiting. */
public class TestSupport {
    private static MarketServer sServer;

    /** Forgets the singletons that hold the previous test's context. */
    public static void reset() throws Exception {
        for (Class<?> c : new Class<?>[] { DownloadManager.class, SEHomeDataBaseHelper.class }) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getType() == c) {
                    f.setAccessible(true);
                    if (f.get(null) instanceof SEHomeDataBaseHelper) {
                        ((SEHomeDataBaseHelper) f.get(null)).close();
                    }
                    f.set(null, null);
                }
            }
        }
    }

    public static synchronized void startServer() throws Exception {
        if (sServer == null) {
            sServer = new MarketServer(new File(System.getProperty("market.data")),
                    Integer.parseInt(System.getProperty("market.port")));
            sServer.start();
        }
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }
}
