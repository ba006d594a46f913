/*
 * Drives Html5BookReader under Robolectric against a StubServer that is started once for the class
 * and stopped after it. One test writes a small HTML file into the app's files directory and
 * launches the reader with that path and an asset id. It then checks that the WebView loaded the
 * file. Next it calls the JavaScript bridge registered as ConnectEd to post, get and delete a
 * note, each time waiting for the matching javascript: callback URL. The other test builds the
 * reader with no extras and expects it to finish behind a showing dialog.
 */
package com.landeto.cedmobile.view.activity.html5bookreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.landeto.cedmobile.StandIns;
import com.landeto.cedmobile.VitalSourceUGC.core.VitalSourceJSInterface;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class Html5BookReaderTest {
    /**
     * Shared by both tests; startServer sets it and stopServer hands it to StandIns.stop after the
     * last test.
     */
    private static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StandIns.startOwn();
    }

    @AfterClass
    public static void stopServer() {
        StandIns.stop(server);
    }

    /** A downloaded HTML5 book opens with its bridge, which keeps the book's notes in the binary store. */
    @Test
    public void aBookKeepsItsNotesInTheBinaryStore() throws Exception {
        // The folder name vs1 is the same value passed below as the ASSET_ID extra.
        File book = new File(RuntimeEnvironment.getApplication().getFilesDir(), "vs1/index.html");
        book.getParentFile().mkdirs();
        Files.write(book.toPath(), "<html><body>Rocks</body></html>".getBytes(StandardCharsets.UTF_8));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Html5BookReader.class)
                .putExtra("HTML_BOOK_FILEPATH", book.getPath()).putExtra("ASSET_ID", "vs1");
        // Signs in before the activity is built, so the reader is created after the sign-in has
        // happened.
        StandIns.signIn(server, "student1", "student1pass");

        Html5BookReader reader = Robolectric.buildActivity(Html5BookReader.class, intent).create().get();
        // Takes the WebView as the first child of the content frame, so this cast holds only while
        // the reader sets the WebView as its top-level content view.
        WebView web = (WebView) ((ViewGroup) reader.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("file://" + book.getPath(), shadowOf(web).getLastLoadedUrl());
        VitalSourceJSInterface bridge = (VitalSourceJSInterface) shadowOf(web).getJavascriptInterface("ConnectEd");

        bridge.postUgc("notes1", "{\"note\":\"it's granite\"}", "onPost");
        assertEquals("javascript:onPost('notes1', true)", awaitScript(web, "onPost"));
        bridge.getUgc("notes1", "onGet", "4");
        // The expected callback carries status 200 and the posted JSON with its apostrophe escaped
        // as \', which keeps it inside the single-quoted script argument.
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

    /**
     * Polls up to 400 times, idling the main looper and then sleeping 25 ms, which gives the
     * bridge roughly ten seconds to load a javascript: URL that starts with the callback name.
     * Idling lets queued main-thread work run before each check.
     */
    private static String awaitScript(WebView web, String callback) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String url = shadowOf(web).getLastLoadedUrl();
            if (url.startsWith("javascript:" + callback)) {
                return url;
            }
            Thread.sleep(25);
        }
        // Reached only when no such URL appeared in all 400 rounds.
        throw new AssertionError("no call of " + callback);
    }
}
