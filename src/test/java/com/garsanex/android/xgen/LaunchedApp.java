/*
 * Holds the shared test fixture: a services backend that is started once, and a record of every
 * line printed to System.out, which is how tests observe the engine's calls. launch() resets that
 * state and builds a fresh activity. engineSaid and clearLines query and reset the record. waitFor
 * idles the main looper while polling for work that finishes on other threads. All state is
 * static, so it lasts across tests in the same JVM and each launch must reset it.
 */
package com.garsanex.android.xgen;

import android.os.Looper;

import com.elravo.giservices.GIServices;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.ServicesBackend;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: the app as Robolectric launches it, against the services backend stand-in, with the
 * engine stand-in's lines (printed to System.out) recorded.
 */
public final class LaunchedApp {
    public static final ServicesBackend backend = new ServicesBackend();
    private static final List<String> lines = new ArrayList<>();
    private static String baseUrl;

    static {
        // Keeps the real stream so output still reaches the console while every byte is also
        // copied into the current line.
        final PrintStream out = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            private final StringBuilder line = new StringBuilder();

            @Override
            public void write(int b) {
                out.write(b);
                // A line is recorded only when its newline arrives, so text without a trailing
                // newline is never seen by engineSaid.
                if (b != '\n') {
                    line.append((char) b);
                    return;
                }
                // Printing threads and test threads share the list, so every access locks it.
                synchronized (lines) {
                    lines.add(line.toString());
                }
                line.setLength(0);
            }
        }, true));
    }

    /** Launches XGenMainActivity (created, started, resumed, visible) with a fresh GIServices. */
    public static ActivityController<XGenMainActivity> launch() throws Exception {
        // The backend is started on the first launch only, and its URL is reused by every later
        // launch.
        if (baseUrl == null)
            baseUrl = backend.start();
        GIServices.SetServer(baseUrl);
        backend.setSettings("{}");
        backend.setFailing();
        backend.setMalformed();
        // Clearing the private singleton makes the new activity create its own GIServices rather
        // than reuse the previous test's.
        Field instance = GIServices.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Emptied before building the activity, so engineSaid sees only what this launch printed.
        synchronized (lines) {
            lines.clear();
        }
        return Robolectric.buildActivity(XGenMainActivity.class).create().start().resume().visible();
    }

    /** The engine stand-in's lines since launch, e.g. "XGenEngineStarter.nativeOnStart()". */
    public static boolean engineSaid(String line) {
        synchronized (lines) {
            return lines.contains(line);
        }
    }

    public static void clearLines() {
        synchronized (lines) {
            lines.clear();
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds or five seconds pass. */
    public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        // 100 rounds with a 50 ms sleep give the five seconds. Each round idles the looper first,
        // so callbacks posted from other threads run before the condition is checked.
        for (int i = 0; i < 100; i++) {
            idle();
            if (condition.getAsBoolean())
                return true;
            Thread.sleep(50);
        }
        return false;
    }
}
