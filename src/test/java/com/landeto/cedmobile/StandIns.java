package com.landeto.cedmobile;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.landeto.cedmobile.controller.io.net.iatlas.sync.Environment;
import com.landeto.cedmobile.controller.io.net.iatlas.sync.iAtlasRestAdapter;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import stubs.keystore.AndroidKeyStoreStandIn;
import stubs.server.StubServer;

/**
 * Starts the REST stand-in server on loopback once per JVM and points the app at it through the
 * environment setting; helpers for waiting on replies that Retrofit delivers on the main looper.
 */
public final class StandIns {
    private static StubServer server;

    public static synchronized StubServer start() throws Exception {
        AndroidKeyStoreStandIn.install();
        if (server == null) {
            // Another test may have put a Bouncy Castle provider first, whose PKCS#12 store the
            // server's certificate does not load with; it steps aside while the server starts.
            java.util.List<java.security.Provider> moved = new java.util.ArrayList<>();
            for (String name : new String[]{"BC", "SC"}) {
                java.security.Provider p = java.security.Security.getProvider(name);
                if (p != null) {
                    moved.add(p);
                    java.security.Security.removeProvider(name);
                }
            }
            try {
                server = StubServer.start(new File("stubs/server/data"));
            } finally {
                // Each provider goes back in at position 1, so the last one moved ends up ahead of
                // the others.
                for (java.security.Provider p : moved) {
                    java.security.Security.insertProviderAt(p, 1);
                }
            }
            // The environment properties are set only when the shared server first starts.
            pointAppAt(server);
        }
        iAtlasRestAdapter.destroy();
        return server;
    }

    /** Starts a server of the calling test class's own and points the app at it; {@link #stop} undoes both. */
    public static StubServer startOwn() throws Exception {
        StubServer own = StubServer.start(new File("stubs/server/data"));
        pointAppAt(own);
        return own;
    }

    public static void stop(StubServer own) {
        own.stop();
        // The properties are cleared rather than restored, so afterwards no override points
        // anywhere.
        System.clearProperty(Environment.SCHEME_PROPERTY);
        System.clearProperty(Environment.HOST_PROPERTY);
    }

    private static void pointAppAt(StubServer server) {
        String base = server.baseUrl();
        System.setProperty(Environment.SCHEME_PROPERTY, "http");
        System.setProperty(Environment.HOST_PROPERTY, base.substring(base.indexOf("://") + 3));
    }

    /** Signs in on the server as a login does and hands its tokens to a new REST adapter. */
    public static void signIn(StubServer server, String user, String password) throws Exception {
        // Destroying the adapter first means the tokens below go to a new adapter rather than one
        // from an earlier sign-in.
        iAtlasRestAdapter.destroy();
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "/session").openConnection();
        c.setRequestMethod("POST");
        c.setRequestProperty("mgh-username", user);
        c.setRequestProperty("mgh-password", password);
        c.setDoOutput(true);
        // Closing the empty output stream sends the POST with no body. It needs setDoOutput(true)
        // above.
        c.getOutputStream().close();
        // "\\A" reads the whole reply as one token, and an empty reply throws. The token must come
        // first and the secret second. The token is kept as sent and only the secret is
        // URL-decoded: "oauth_token=T1%3A%3Aepub&oauth_token_secret=S1%3A%3AT1%3A%3Aepub" gives
        // "T1%3A%3Aepub" and "S1::T1::epub".
        String[] body = new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next().split("&");
        iAtlasRestAdapter.getOAuthConsumer().setTokenWithSecret(body[0].substring(body[0].indexOf('=') + 1),
                URLDecoder.decode(body[1].substring(body[1].indexOf('=') + 1), StandardCharsets.UTF_8.name()));
    }

    /** Idles the main looper until the condition holds (at most ten seconds). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // This is a wall-clock deadline. A condition that is already true still gets one idle pass
        // first.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // The pause lets background threads make progress before the next idle.
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    /** The texts of the shown TextViews (buttons and fields too) under the view, in order. */
    public static String texts(View view) {
        StringBuilder sb = new StringBuilder();
        collect(view, sb);
        return sb.toString();
    }

    private static void collect(View view, StringBuilder sb) {
        // A view that is not VISIBLE hides its whole subtree, including visible children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            // An empty text falls back to the hint, so an empty field still shows what it asks
            // for.
            CharSequence text = tv.getText().length() > 0 ? tv.getText() : tv.getHint();
            if (text != null && text.length() > 0) {
                sb.append(text).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), sb);
            }
        }
    }

    private StandIns() {
    }
}
