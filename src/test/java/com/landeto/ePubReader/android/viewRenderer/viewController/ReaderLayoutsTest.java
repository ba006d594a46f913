/*
 * Tests the EPUB reader screen on books that do not flow as text: fixed-layout pages shown in a
 * view pager, and a chapter whose media overlay reads it aloud. Each test writes a chapter to disk
 * with ReaderTestBooks, patches its package and page files with replace(), and opens it through
 * the base class's openReader. It then checks what the page WebViews were given to load. The
 * chapter folder is kept in the chapter field, and the asserts build the expected page paths from
 * it.
 */
package com.landeto.ePubReader.android.viewRenderer.viewController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ListView;

import com.example.readerlib.R;
import com.landeto.ePubReader.android.ReaderTestBooks;
import com.landeto.ePubReader.android.customViews.LockableViewPager;
import com.landeto.ePubReader.android.internal.AndroidJSIntfImpl;
import com.landeto.ePubReader.android.pageSpread.viewControllers.PageSpreadAdapter;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/** Books laid out other than as flowing text: fixed-layout pages in spreads, pages read aloud from media overlays. */
public class ReaderLayoutsTest extends ReaderScreenTestCase {

    private File chapter;

    /**
     * Rewrites the file in place with every occurrence of what replaced by with, reading and
     * writing UTF-8; text that is absent leaves the file unchanged.
     */
    private static void replace(File file, String what, String with) throws Exception {
        Path path = file.toPath();
        Files.write(path, new String(Files.readAllBytes(path), StandardCharsets.UTF_8).replace(what, with).getBytes(StandardCharsets.UTF_8));
    }

    private String html(LockableViewPager pager, int page) {
        PageSpreadAdapter adapter = (PageSpreadAdapter) pager.getAdapter();
        // Takes the fragment the adapter registered for that page and returns the HTML last passed
        // to its WebView through loadDataWithBaseURL; a page whose fragment has not been created
        // gives a null pointer error.
        WebView view = adapter.getRegisteredFragment(page).getView().findViewById(R.id.page_spread_webview);
        return shadowOf(view).getLastLoadDataWithBaseURL().data;
    }

    /** Opens a fixed-layout book of 600x800 pages (two unless given) and returns its pager once the pages are laid out. */
    private LockableViewPager openFixedLayoutBook(String... pages) throws Exception {
        pages = pages.length == 0 ? new String[]{"Map one.", "Map two."} : pages;
        chapter = ReaderTestBooks.writeChapter(tmp.newFolder("ch1"), "c1", "Atlas", pages);
        // Marking the package pre-paginated and giving each page, s1.xhtml, s2.xhtml and so on, a
        // 600x800 viewport is what makes the book fixed-layout.
        replace(new File(chapter, "OEBPS/content.opf"), "</metadata>", "<meta property=\"rendition:layout\">pre-paginated</meta></metadata>");
        for (int page = 1; page <= pages.length; page++) {
            replace(new File(chapter, "OEBPS/s" + page + ".xhtml"), "<title>", "<meta name=\"viewport\" content=\"width=600, height=800\"/><title>");
        }
        openReader(ReaderTestBooks.book(tmp.newFolder("search"), chapter));
        LockableViewPager pager = renderer.get().findViewById(R.id.view_pager_fixed_layout);
        // Waits up to 10 s for the pager's adapter, idling the main looper every 10 ms; on timeout
        // the pager is returned without one and the caller's asserts fail.
        long end = System.currentTimeMillis() + 10000;
        while (pager.getAdapter() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return pager;
    }

    @Test
    public void fixedLayoutBookShowsItsPagesOneByOneInPortrait() throws Exception {
        LockableViewPager pager = openFixedLayoutBook();

        assertEquals(2, pager.getAdapter().getCount());
        // Page paths start with the hash code of the chapter's absolute path, so the expected
        // prefix is built the same way.
        String prefix = chapter.getAbsolutePath().hashCode() + "/OEBPS/";
        assertTrue(html(pager, 0), html(pager, 0).contains(prefix + "s1.xhtml"));
        pager.setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(html(pager, 1), html(pager, 1).contains(prefix + "s2.xhtml"));
    }

    @Test
    @Config(qualifiers = "land")
    public void fixedLayoutBookShowsFacingPagesAsOneSpreadInLandscape() throws Exception {
        LockableViewPager pager = openFixedLayoutBook();

        // In landscape the two 600x800 pages form a single spread, whose HTML references both
        // pages.
        assertEquals(1, pager.getAdapter().getCount());
        String spread = html(pager, 0), prefix = chapter.getAbsolutePath().hashCode() + "/OEBPS/";
        assertTrue(spread, spread.contains(prefix + "s1.xhtml") && spread.contains(prefix + "s2.xhtml"));
    }

    @Test
    public void aSearchHitOnAFixedLayoutPageOpensThatPageWithTheTermMarked() throws Exception {
        LockableViewPager pager = openFixedLayoutBook("Map one.", "Map two.", "Map three.");
        ListView results = search("three").get().findViewById(R.id.search_results);
        // Clicks result row 1, then pauses and resumes the renderer and idles; the current page
        // must then load s3.xhtml with the occurrence index 0 and the term as query parameters.
        results.getAdapter().getView(1, null, results).performClick();
        renderer.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();

        String page = html(pager, pager.getCurrentItem());
        assertTrue(page, page.contains(chapter.getAbsolutePath().hashCode() + "/OEBPS/s3.xhtml?searchOccurrence=0&searchTerm=three"));
    }

    @Test
    public void mediaOverlayReadsThePageAloudFromTheWordTapped() throws Exception {
        chapter = ReaderTestBooks.writeChapter(tmp.newFolder("ch1"), "c1", "Song", "<span id=\"w1\">Row</span> <span id=\"w2\">your boat</span>");
        // Links the page to the overlay file s1.smil, which pairs word w1 with 0 to 60 s of
        // song.mp3 and w2 with 60 to 120 s.
        replace(new File(chapter, "OEBPS/content.opf"), "media-type=\"application/xhtml+xml\"/>",
                "media-type=\"application/xhtml+xml\" media-overlay=\"mo1\"/><item id=\"mo1\" href=\"s1.smil\" media-type=\"application/smil+xml\"/>");
        Files.write(new File(chapter, "OEBPS/s1.smil").toPath(), ("<smil xmlns=\"http://www.w3.org/ns/SMIL\"><body>"
                + "<par><text src=\"s1.xhtml#w1\"/><audio src=\"song.mp3\" clipBegin=\"0s\" clipEnd=\"60s\"/></par>"
                + "<par><text src=\"s1.xhtml#w2\"/><audio src=\"song.mp3\" clipBegin=\"60s\" clipEnd=\"120s\"/></par></body></smil>").getBytes(StandardCharsets.UTF_8));
        // Registers a 120000 ms duration for the audio file with ShadowMediaPlayer, so the player
        // can prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse("file://" + new File(chapter, "OEBPS/song.mp3").getAbsolutePath())),
                new ShadowMediaPlayer.MediaInfo(120000, 0));
        WebView page = openReader(ReaderTestBooks.book(tmp.newFolder("search"), chapter));
        openTocEntry(0, 0);
        String url = shadowOf(page).getLastLoadedUrl();
        // Reports the page as finished loading, as the WebView would.
        shadowOf(page).getWebViewClient().onPageFinished(page, url);
        shadowOf(page).getWebViewClient().onPageFinished(page, url); // loaded again: the player starts over

        renderer.get().findViewById(R.id.play_pause_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Play must highlight w1 first, seen as a JavaScript call in the last loaded URL.
        assertTrue(shadowOf(page).getLastLoadedUrl(), shadowOf(page).getLastLoadedUrl().contains("AudioSyncModule.addAudioHighlight(\"w1\""));

        ((AndroidJSIntfImpl) shadowOf(page).getJavascriptInterface("Android")).postMessage("audioSyncModule", "{\"elementID\":\"w2\"}");
        shadowOf(Looper.getMainLooper()).idle();
        // A message naming w2 on the JavaScript interface, as sent when that word is tapped, must
        // move the highlight to w2.
        assertTrue(shadowOf(page).getLastLoadedUrl().contains("AudioSyncModule.addAudioHighlight(\"w2\""));
    }
}
