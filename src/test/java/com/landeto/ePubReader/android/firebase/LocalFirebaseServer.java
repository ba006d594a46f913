package com.landeto.ePubReader.android.firebase;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import com.landeto.cedmobile.controller.io.net.iatlas.sync.Environment;
import com.landeto.ePubReader.android.ReaderTestBooks;
import com.landeto.ePubReader.android.internal.ReaderCore;
import com.landeto.ePubReader.android.launcher.SdkLauncherActivity;
import com.landeto.ePubReader.android.internal.ReaderPreferencesMgr;
import com.landeto.ePubReader.android.models.Book;
import com.landeto.ePubReader.android.models.FirebaseConfig;

import org.robolectric.Robolectric;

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

    /**
     * Given to the server at start and set in the environment by openBook, so both sides use the
     * same secret.
     */
    public static final String SECRET = "annotations-test-secret";

    /**
     * One server for the whole test JVM, shared by every test class.
     */
    private static Process process;
    private static String url;

    private LocalFirebaseServer() {}

    /** Starts the server once per test JVM and returns its base URL. */
    public static synchronized String start() throws Exception {
        // A server that has exited is started again on a new port.
        if (process != null && process.isAlive()) {
            return url;
        }
        File dir = new File("stubs/firebase-server");
        // Dependencies are installed only when the package is missing, and this waits until npm
        // exits.
        if (!new File(dir, "node_modules/firebase-server").isDirectory()) {
            new ProcessBuilder("npm", "ci", "--no-audit", "--no-fund").directory(dir).redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor();
        }
        int port;
        // Port 0 lets the system pick a free loopback port, which is released for the server to
        // bind.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        process = new ProcessBuilder("node", "node_modules/firebase-server/bin/firebase-server.js",
                "-p", String.valueOf(port), "-a", "127.0.0.1", "-s", SECRET, "-e")
                .directory(dir).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        // Blocks until a line contains "Listening". If the output ends first, start carries on
        // anyway.
        for (String line; (line = out.readLine()) != null && !line.contains("Listening"); ) { }
        final Process started = process;
        // Stops the node process when the JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(started::destroy));
        // No trailing slash. path() relies on this when it cuts the base and one slash.
        url = "http://127.0.0.1:" + port;
        return url;
    }

    /**
     * Opens a book of two downloaded chapters ("Chapter 1" with spine items c1s1 and c1s2, "Chapter
     * 2" with c2s1 and c2s2) the way the host does, up to the reader's launcher, its annotations
     * kept on this server.
     */
    public static Book openBook(Context context) throws Exception {
        String base = start();
        File dir = new File(context.getCacheDir(), "books");
        // Chapters c1 "Rocks" and c2 "Water", with two texts each, give spine items c1s1, c1s2,
        // c2s1 and c2s2.
        Book book = ReaderTestBooks.book(dir, ReaderTestBooks.writeChapter(new File(dir, "c1"), "c1", "Rocks", "Granite is hard.", "Basalt is dark."),
                ReaderTestBooks.writeChapter(new File(dir, "c2"), "c2", "Water", "Rain falls.", "Rivers flow."));
        // The host reads the database's address and secret from the environment.
        System.setProperty(Environment.FIREBASE_PROPERTY, base);
        System.setProperty(Environment.FIREBASE_SECRET_PROPERTY, SECRET);
        // Replaces the placeholder address from ReaderTestBooks. This works because getParams
        // returns the same map.
        book.getLtiContext().getParams().put("firebaseBaseUrl", Environment.prod.getFirebaseBaseUrl());
        FirebaseConfig.secret = Environment.prod.getFirebaseSecret();
        ReaderPreferencesMgr.getInstance().setmContext(context);
        ReaderCore.getInstance().setApplicationContext(context);
        SdkLauncherActivity.launch(Robolectric.buildActivity(Activity.class).setup().get(), book, "");
        return book;
    }

    /** The path of a database URL on this server. */
    public static String path(String firebaseUrl) {
        return firebaseUrl.substring(url.length() + 1);
    }

    /** The JSON held at a path of the database ("null" when there is nothing). */
    public static String get(String path) throws Exception {
        // The REST API serves a path when ".json" is appended to it.
        HttpURLConnection connection = (HttpURLConnection) new URL(url + "/" + path + ".json").openConnection();
        try (InputStream in = connection.getInputStream()) {
            // The \A delimiter reads the whole body as one token.
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    /** Replaces the value at a path. */
    public static void put(String path, String json) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url + "/" + path + ".json").openConnection();
        connection.setRequestMethod("PUT");
        connection.setDoOutput(true);
        connection.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
        // Reading the response sends the request. HttpURLConnection throws when the server answers
        // with an error status.
        connection.getInputStream().close();
    }

    /** Runs the main looper until the condition holds, for callbacks that the client posts there. */
    public static void await(Callable<Boolean> condition) throws Exception {
        // Gives up after 15 seconds.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Runs callbacks posted to the main looper, then sleeps briefly so the client's
            // network threads can progress.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
