/*
 * Shared helpers for the Robolectric tests: start brings up one local host serving the stubs/host
 * folder, freshStorage gives each test new external storage, and waitFor drives the main looper
 * until background work shows its result.
 */
package com.velradex.funny.editor.video;

import android.os.Looper;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import standin.StandInHost;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helpers: the stand-in host from stubs/, and waiting for background work.
 */
public final class Host {

    /**
     * Static, so one host serves every test in the JVM; start creates it only while it is still
     * null.
     */
    private static StandInHost host;

    private Host() {
    }

    /** Starts the stand-in host once and points the JVM's HTTP traffic at it. */
    public static synchronized void start() throws Exception {
        if (host == null) {
            host = new StandInHost(new File("stubs/host"));
            host.start();
        }
    }

    /**
     * Gives the test its own external storage, set before any background thread asks for it, so
     * that AsyncTask threads left from an earlier test see the same folder.
     */
    public static void freshStorage() throws Exception {
        ShadowEnvironment.setExternalStorageDirectory(RuntimeEnvironment.getTempDirectory().create("storage"));
    }

    /** Runs the main looper, its clock following, until the condition holds, or fails after ten seconds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The ten-second limit is wall-clock time, not the looper's clock.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Moves the main looper's clock on 20 ms and runs whatever falls due, such as results
            // that background tasks posted.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            // The real sleep gives background threads time for work the looper cannot run.
            Thread.sleep(20);
        }
    }
}
