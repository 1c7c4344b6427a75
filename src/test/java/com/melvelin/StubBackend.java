package com.melvelin;

import android.content.Context;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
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
        waitFor(20000, condition);
    }

    public static void waitFor(long ms, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not reached in " + ms + " ms");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** A form POST to the stand-in; the answer as text. */
    static String post(String url, String... keyValues) throws Exception {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < keyValues.length; i += 2) {
            form.append(i == 0 ? "" : "&").append(keyValues[i]).append('=').append(URLEncoder.encode(keyValues[i + 1], "UTF-8"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.toString().getBytes(StandardCharsets.UTF_8));
        }
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
            in.transferTo(buf);
        }
        return buf.toString("UTF-8");
    }

    /** The stand-in's control (not the app's): makes an order arrive, be cancelled, a driver be sent offline... */
    static JSONObject control(String what, String... fields) throws Exception {
        return JSONObject.parseObject(post(baseUrl() + "control/" + what, fields));
    }

    /** A new order from the dispatch side (the bot pushes it to the order room); fields as control takes them. */
    static JSONObject newOrder(String... fields) throws Exception {
        return control("newOrder", fields).getJSONObject("object");
    }
}
