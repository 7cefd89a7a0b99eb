package com.evleren.jiwstore;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;



import java.util.function.BooleanSupplier;

import jiwstore.server.StoreServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the backend stand-in on a free loopback port for each test and points the app at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BackendTestBase {
    protected StoreServer server;

    @Before
    public void startServer() {
        server = StoreServer.start(0);
        System.setProperty("jiwstore.server", server.url());
    }

    @After
    public void stopServer() {
        server.stop();
        System.clearProperty("jiwstore.server");
    }

    /**
     * Runs the main looper until the condition holds: answers posted from NetworkManager's worker
     * thread arrive only while it runs.
     */
    public static void waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline)
                throw new AssertionError("timed out waiting");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
