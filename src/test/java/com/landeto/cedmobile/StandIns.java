package com.landeto.cedmobile;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.landeto.cedmobile.controller.io.net.iatlas.sync.Environment;
import com.landeto.cedmobile.controller.io.net.iatlas.sync.iAtlasRestAdapter;

import java.io.File;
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
                for (java.security.Provider p : moved) {
                    java.security.Security.insertProviderAt(p, 1);
                }
            }
            String base = server.baseUrl();
            System.setProperty(Environment.SCHEME_PROPERTY, "http");
            System.setProperty(Environment.HOST_PROPERTY, base.substring(base.indexOf("://") + 3));
        }
        iAtlasRestAdapter.destroy();
        return server;
    }

    /** Idles the main looper until the condition holds (at most ten seconds). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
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
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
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
