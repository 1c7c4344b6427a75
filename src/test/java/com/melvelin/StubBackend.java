package com.melvelin;

import android.content.Context;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/** Starts the backend stand-in of stubs/ once per test JVM and points the app's own settings at it. */
public final class StubBackend {
    private static String baseUrl;

    private StubBackend() {
    }

    /** The base URL the app keeps in SP_choose_base_url; starts stubs/stubs.sh on first use. */
    public static synchronized String baseUrl() throws Exception {
        if (baseUrl == null) {
            Process p = new ProcessBuilder("bash", "stubs/stubs.sh", "start").directory(new File(System.getProperty("user.dir")))
                    .redirectErrorStream(true).start();
            BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String line;
            while ((line = in.readLine()) != null) {
                System.out.println(line);
                if (line.startsWith("[stubs] HTTP API")) baseUrl = line.replaceAll(".*(http://\\S+/).*", "$1");
            }
            if (p.waitFor() != 0 || baseUrl == null) throw new IllegalStateException("stubs/stubs.sh start failed");
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                try {
                    new ProcessBuilder("bash", "stubs/stubs.sh", "stop").inheritIO().start().waitFor();
                } catch (Exception ignored) {
                }
            }));
        }
        return baseUrl;
    }

    static String baseUrlOrNull() {
        return baseUrl;
    }

    /** The app's settings that make login and the API use the stand-in (README: the start). */
    public static void pointAppAtStub() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("config", Context.MODE_PRIVATE).edit()
                .putString("SP_choose_base_url", baseUrl())
                .putString("APK_CONF_IS_ENCRYPT", "1")
                .commit();
    }

    /** Runs the main looper until the condition holds (HTTP answers arrive from other threads). */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not reached in 20 s");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
