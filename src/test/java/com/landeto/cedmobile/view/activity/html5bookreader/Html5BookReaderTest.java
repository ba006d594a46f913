package com.landeto.cedmobile.view.activity.html5bookreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.landeto.cedmobile.VitalSourceUGC.core.VitalSourceJSInterface;
import com.landeto.cedmobile.controller.io.net.iatlas.sync.Environment;
import com.landeto.cedmobile.controller.io.net.iatlas.sync.iAtlasRestAdapter;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Scanner;

import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class Html5BookReaderTest {
    private static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StubServer.start(new File("stubs/server/data"));
        URL url = new URL(server.baseUrl());
        System.setProperty(Environment.SCHEME_PROPERTY, "http");
        System.setProperty(Environment.HOST_PROPERTY, url.getHost() + ":" + url.getPort());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
        System.clearProperty(Environment.SCHEME_PROPERTY);
        System.clearProperty(Environment.HOST_PROPERTY);
    }

    /** A downloaded HTML5 book opens with its bridge, which keeps the book's notes in the binary store. */
    @Test
    public void aBookKeepsItsNotesInTheBinaryStore() throws Exception {
        File book = new File(RuntimeEnvironment.getApplication().getFilesDir(), "vs1/index.html");
        book.getParentFile().mkdirs();
        Files.write(book.toPath(), "<html><body>Rocks</body></html>".getBytes(StandardCharsets.UTF_8));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Html5BookReader.class)
                .putExtra("HTML_BOOK_FILEPATH", book.getPath()).putExtra("ASSET_ID", "vs1");
        signIn();

        Html5BookReader reader = Robolectric.buildActivity(Html5BookReader.class, intent).create().get();
        WebView web = (WebView) ((ViewGroup) reader.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("file://" + book.getPath(), shadowOf(web).getLastLoadedUrl());
        VitalSourceJSInterface bridge = (VitalSourceJSInterface) shadowOf(web).getJavascriptInterface("ConnectEd");

        bridge.postUgc("notes1", "{\"note\":\"it's granite\"}", "onPost");
        assertEquals("javascript:onPost('notes1', true)", awaitScript(web, "onPost"));
        bridge.getUgc("notes1", "onGet", "4");
        assertEquals("javascript:onGet('notes1', 200,  '{\"note\":\"it\\'s granite\"}')", awaitScript(web, "onGet"));
        bridge.deleteUgc("notes1", "onDelete");
        assertEquals("javascript:onDelete('notes1', true)", awaitScript(web, "onDelete"));
    }

    @Test
    public void withoutABookTheReaderShowsAnErrorAndCloses() {
        Html5BookReader reader = Robolectric.buildActivity(Html5BookReader.class).create().get();

        assertTrue(reader.isFinishing());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    /** Signs in to the stand-in server the way a login does, and hands the token to the app's adapter. */
    private static void signIn() throws Exception {
        iAtlasRestAdapter.destroy();
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "/session").openConnection();
        c.setRequestMethod("POST");
        c.setRequestProperty("mgh-username", "student1");
        c.setRequestProperty("mgh-password", "student1pass");
        c.setDoOutput(true);
        c.getOutputStream().close();
        String[] tokens = new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next().split("&");
        iAtlasRestAdapter.getOAuthConsumer().setTokenWithSecret(tokens[0].split("=")[1],
                URLDecoder.decode(tokens[1].split("=")[1], "UTF-8"));
    }

    private static String awaitScript(WebView web, String callback) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String url = shadowOf(web).getLastLoadedUrl();
            if (url.startsWith("javascript:" + callback)) {
                return url;
            }
            Thread.sleep(25);
        }
        throw new AssertionError("no call of " + callback);
    }
}
