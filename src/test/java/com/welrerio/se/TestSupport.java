package com.welrerio.se;

import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import com.welrerio.se.download.market.DownloadManager;
import com.welrerio.se.home3d.SEHomeDataBaseHelper;
import com.welrerio.se.server.MarketServer;

import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.stream.Stream;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/** Shared steps of the tests: fresh singletons, the market server stand-in, waiting. */
public class TestSupport {
    private static MarketServer sServer;

    /** A market test's start: fresh singletons, the server stand-in at full speed, the SD card in. */
    public static void setUpMarket() throws Exception {
        // Singletons are cleared first, so this test's context builds them anew.
        reset();
        startServer();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** Forgets the singletons that hold the previous test's context. */
    public static void reset() throws Exception {
        // Only fields of the class's own type, the held instance, are nulled, so getInstance
        // builds a new one.
        for (Class<?> c : new Class<?>[] { DownloadManager.class, SEHomeDataBaseHelper.class }) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getType() == c) {
                    f.setAccessible(true);
                    // Closed first, so the previous database connection doesn't outlive its test.
                    if (f.get(null) instanceof SEHomeDataBaseHelper) {
                        ((SEHomeDataBaseHelper) f.get(null)).close();
                    }
                    f.set(null, null);
                }
            }
        }
    }

    private static File sData;

    /** Starts the market server stand-in over a copy of stubs/market, at full speed. */
    public static synchronized MarketServer startServer() throws Exception {
        // Copied once per JVM and shared; a test that changes served files changes them for later
        // tests.
        if (sData == null) {
            sData = Files.createTempDirectory("market").toFile();
            // market.data and market.port must be set as system properties, or this throws.
            Path from = new File(System.getProperty("market.data")).toPath();
            try (Stream<Path> paths = Files.walk(from)) {
                // Walk lists a folder before its contents, so folders exist before their files are
                // copied.
                for (Path p : (Iterable<Path>) paths::iterator) {
                    Files.copy(p, sData.toPath().resolve(from.relativize(p).toString()),
                            StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        if (sServer == null) {
            // One server for all tests; only the rate is reset each time.
            sServer = new MarketServer(sData, Integer.parseInt(System.getProperty("market.port")));
            sServer.start();
        }
        // Reset on every call, so a rate set by an earlier test doesn't carry over.
        sServer.setRate(0);
        return sServer;
    }

    public static synchronized void stopServer() {
        if (sServer != null) {
            sServer.stop();
            sServer = null;
        }
    }

    /** A file of the served market data, by its path under appdata/3DHome. */
    public static File marketFile(String path) {
        // Matches the appdata/3DHome/ ending of Constant.SERVER_URL.
        return new File(sData, "appdata/3DHome/" + path);
    }

    /** Runs the main looper, its clock going with the real one, until the condition holds (ten seconds at most). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Idling advances the looper's clock 20 ms so delayed posts run; the sleep lets
            // background threads work.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            // Checked after the condition, so one that holds at the deadline still passes.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }
}
