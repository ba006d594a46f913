package com.landeto.ePubReader.android.firebase;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.concurrent.Callable;

/**
 * Runs the realtime database stand-in of stubs/firebase-server (the npm firebase-server package)
 * on loopback for the tests, and reads what it holds through its REST API.
 */
public final class LocalFirebaseServer {

    public static final String SECRET = "annotations-test-secret";

    private static Process process;
    private static String url;

    private LocalFirebaseServer() {}

    /** Starts the server once per test JVM and returns its base URL. */
    public static synchronized String start() throws Exception {
        if (process != null && process.isAlive()) {
            return url;
        }
        File dir = new File("stubs/firebase-server");
        if (!new File(dir, "node_modules/firebase-server").isDirectory()) {
            new ProcessBuilder("npm", "ci", "--no-audit", "--no-fund").directory(dir).redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor();
        }
        int port;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        process = new ProcessBuilder("node", "node_modules/firebase-server/bin/firebase-server.js",
                "-p", String.valueOf(port), "-a", "127.0.0.1", "-s", SECRET, "-e")
                .directory(dir).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        for (String line; (line = out.readLine()) != null && !line.contains("Listening"); ) { }
        final Process started = process;
        Runtime.getRuntime().addShutdownHook(new Thread(started::destroy));
        url = "http://127.0.0.1:" + port;
        return url;
    }

    /** The JSON held at a path of the database ("null" when there is nothing). */
    public static String get(String path) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url + "/" + path + ".json").openConnection();
        try (InputStream in = connection.getInputStream()) {
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    /** Replaces the value at a path. */
    public static void put(String path, String json) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url + "/" + path + ".json").openConnection();
        connection.setRequestMethod("PUT");
        connection.setDoOutput(true);
        connection.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
        connection.getInputStream().close();
    }

    /** Runs the main looper until the condition holds, for callbacks that the client posts there. */
    public static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
