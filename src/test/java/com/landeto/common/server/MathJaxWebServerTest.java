/*
 * Starts the shared MathJaxWebServer over the app's assets and checks it over real HTTP.
 * MathJax.js must be served with a JavaScript content type and its own content. An asset outside
 * the MathJax folder and a missing file inside it must both return 404. The server is stopped in
 * finally, so its port is released even when an assertion fails.
 */
package com.landeto.common.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MathJaxWebServerTest {

    @Test
    public void servesTheMathJaxAssetsOnLoopbackAndNothingElse() throws Exception {
        MathJaxWebServer server = MathJaxWebServer.getInstance(RuntimeEnvironment.getApplication().getAssets());
        try {
            HttpURLConnection script = open(server.getUrl() + "/MathJax.js");
            assertEquals(200, script.getResponseCode());
            assertEquals("application/javascript", script.getContentType());
            try (InputStream in = script.getInputStream()) {
                assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("MathJax.Hub"));
            }
            // an asset outside the MathJax folder, and a missing one inside it
            assertEquals(404, open(MHEWebServer.LOCAL_HOST + server.getListeningPort() + "/scripts/config.js").getResponseCode());
            assertEquals(404, open(server.getUrl() + "/missing.js").getResponseCode());
        } finally {
            server.stopServer();
        }
    }

    private static HttpURLConnection open(String url) throws Exception {
        return (HttpURLConnection) new URL(url).openConnection();
    }
}
