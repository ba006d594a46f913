package com.landeto.ePubReader.android.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.landeto.ePubReader.android.ReaderTestBooks;
import com.landeto.ePubReader.android.internal.ReaderCore;
import com.landeto.ePubReader.android.viewRenderer.utils.WebViewInjector;

import org.junit.AfterClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ReaderWebServerTest {

    private static final Pattern ASSET_URL = Pattern.compile("(?:href|src)=\"(http://localhost:8080/hardcoded_assets_path/([^\"?]+)[^\"]*)\"");

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** ReaderCore puts SpongyCastle first among the JVM's providers; later test classes expect the platform's. */
    @AfterClass
    public static void removeReaderSecurityProvider() {
        java.security.Security.removeProvider("SC");
    }

    @Test
    public void chapterPageAndGlossaryCarryTheReaderAssetsWhichAreServed() throws Exception {
        File chapter = ReaderTestBooks.writeChapter(tmp.newFolder("ch1"), "c1", "Cells", "The cell is the unit of life.");
        // Context and port are set before the book and before startServer, because the server is
        // started on that port.
        ReaderCore.getInstance().setApplicationContext(RuntimeEnvironment.getApplication());
        ReaderCore.getInstance().setServerPort(8080);
        ReaderCore.getInstance().setBook(ReaderTestBooks.book(tmp.newFolder("search"), chapter));
        ReaderWebServer server = ReaderWebServer.getInstance();
        server.startServer();
        try {
            // Chapter files are served under the hash code of the chapter's absolute path, not
            // under the path itself.
            String page = new String(fetch("http://localhost:8080/" + chapter.getAbsolutePath().hashCode() + "/OEBPS/s1.xhtml"), StandardCharsets.UTF_8);
            assertTrue(page, page.contains("The cell is the unit of life."));
            String glossary = WebViewInjector.prepareEpubHtml("<p>A cell</p>",
                    Collections.singletonList("enhancedGlossary.css"), Collections.singletonList("concatenatedJSGlossary.js"));

            List<String> paths = new ArrayList<>();
            // The page is scanned before the glossary, so the expected list has the page's assets
            // first and the glossary's two assets last.
            for (Matcher m = ASSET_URL.matcher(page + glossary); m.find(); ) {
                paths.add(m.group(2));
                // each asset as shipped: the app's own from src/main/assets, MathJax from its npm package
                File shipped = m.group(2).startsWith("js/vendor/mathjax/")
                        ? new File("node_modules/mathjax", m.group(2).substring("js/vendor/mathjax/".length()))
                        : new File("src/main/assets", m.group(2));
                // Every referenced asset must be served byte for byte as shipped. The URL is the
                // failure message.
                assertArrayEquals(m.group(1), Files.readAllBytes(shipped.toPath()), fetch(m.group(1)));
            }
            // The exact order and count matter: a reference that is added, dropped or moved fails
            // the test.
            assertEquals(Arrays.asList("css/notes.css", "css/brokenImage.css", "css/teacherNotes.css", "css/assetCredits.css",
                    "css/accessibilityHighlights.css", "js/vendor/mathjax/MathJax.js", "js/concatenatedJSAndroid.js",
                    "js/teacherNotes.js", "css/enhancedGlossary.css", "js/concatenatedJSGlossary.js"), paths);
            // MathJax loads the configuration that the page names from beside itself
            assertArrayEquals(Files.readAllBytes(new File("node_modules/mathjax/config/MML_SVG.js").toPath()),
                    fetch("http://localhost:8080/hardcoded_assets_path/js/vendor/mathjax/config/MML_SVG.js"));
        } finally {
            // Stopping in finally frees port 8080 for later tests even when an assertion fails.
            server.stopServer();
        }
    }

    private static byte[] fetch(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(url, 200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            return in.readAllBytes();
        }
    }
}
