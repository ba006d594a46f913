/*
 * End-to-end tests of the reader screen, built on ReaderScreenTestCase. Each test writes one or
 * two chapters with ReaderTestBooks into temporary folders, opens the reader and taps a TOC entry.
 * The tests then check four things: the chapter the local server serves, the neighbouring section
 * paths, search results and the navigation they trigger, and a font-size change. Section URLs
 * embed the hashCode of the chapter folder's absolute path, followed by OEBPS and the section
 * file.
 */
package com.landeto.ePubReader.android.viewRenderer.viewController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.landeto.ePubReader.android.ReaderTestBooks;
import com.landeto.ePubReader.android.internal.EpubNavigationHelper;
import com.landeto.ePubReader.android.search.viewControllers.SearchActivity;
import com.landeto.ePubReader.android.viewRenderer.utils.FontSizeMgr;
import com.prinoLix.MHEEPubReaderFragment;
import com.landeto.ePubReader.android.internal.ReaderPreferencesMgr;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RendererActivityTest extends ReaderScreenTestCase {

    @Test
    public void opensChapterFromLocalServerWithReaderScriptsInjected() throws Exception {
        // After the id and title, each text becomes its own section. Entry 0 maps to s1.xhtml; in
        // the next test, entry 1 of a two-text chapter maps to s2.xhtml.
        File chapter = ReaderTestBooks.writeChapter(tmp.newFolder("ch1"), "c1", "Cells", "The cell is the unit of life.", "Mitosis divides a cell.");
        WebView page = openReader(ReaderTestBooks.book(tmp.newFolder("search"), chapter));

        assertNotNull(page);
        openTocEntry(0, 0);
        String url = shadowOf(page).getLastLoadedUrl();
        // Entry (0,0) of this chapter is expected at the local server, under the folder's path
        // hash, as OEBPS/s1.xhtml.
        assertEquals("http://localhost:8080/" + chapter.getAbsolutePath().hashCode() + "/OEBPS/s1.xhtml", url);
        // Actually requests the page from the server the reader runs during the test. The
        // assertions check that the served page holds the chapter text plus the injected script
        // reference and learner/digital context class.
        String served = fetch(url);
        assertTrue(served, served.contains("The cell is the unit of life."));
        assertTrue(served, served.contains("hardcoded_assets_path/js/concatenatedJSAndroid.js"));
        assertTrue(served, served.contains("class=\"mhe-context-view-learner mhe-context-view-digital\""));
        // Asset paths are served from the same server as chapter pages.
        assertTrue(fetch("http://localhost:8080/hardcoded_assets_path/css/notes.css").contains(".mhe-note-icon"));
    }

    @Test
    public void nextAndPreviousCrossIntoTheNeighbouringChapter() throws Exception {
        File ch1 = ReaderTestBooks.writeChapter(tmp.newFolder("ch1"), "c1", "Cells", "Cells live.", "Cells divide.");
        File ch2 = ReaderTestBooks.writeChapter(tmp.newFolder("ch2"), "c2", "Genes", "Genes code proteins.");
        WebView page = openReader(ReaderTestBooks.book(tmp.newFolder("search"), ch1, ch2));
        openTocEntry(0, 1);
        assertTrue(shadowOf(page).getLastLoadedUrl().endsWith(ch1.getAbsolutePath().hashCode() + "/OEBPS/s2.xhtml"));

        // the pages the reader turns to (the page turn itself draws the old page, which Robolectric cannot)
        MHEEPubReaderFragment reader = readerFragment();
        // These calls move the reader's position. The first goes from ch1's s2 to ch2's s1. The
        // second finds nothing, since ch2 has a single section. Previous then steps back to ch1's
        // s2.
        String next = renderer.get().getNextSectionPath(reader);
        assertTrue(next, next.endsWith(ch2.getAbsolutePath().hashCode() + "/OEBPS/s1.xhtml"));
        assertNull("the book ends here", renderer.get().getNextSectionPath(reader));
        String previous = renderer.get().getPreviousSectionPath(reader);
        assertTrue(previous, previous.endsWith(ch1.getAbsolutePath().hashCode() + "/OEBPS/s2.xhtml"));
    }

    @Test
    public void searchFindsAWordAndOpensItsPage() throws Exception {
        File ch1 = ReaderTestBooks.writeChapter(tmp.newFolder("ch1"), "c1", "Cells", "Cells live.", "Mitosis divides a cell.");
        File ch2 = ReaderTestBooks.writeChapter(tmp.newFolder("ch2"), "c2", "Genes", "Genes need mitosis too.");
        WebView page = openReader(ReaderTestBooks.book(tmp.newFolder("search"), ch1, ch2));
        openTocEntry(0, 0);

        ActivityController<SearchActivity> search = search("mitosis");
        ListView results = search.get().findViewById(com.example.readerlib.R.id.search_results);
        // Matching ignores case. Each chapter gives a header followed by its hits: 0 "Chapter 1",
        // 1 the "Mitosis divides a cell." hit, 2 "Chapter 2", 3 the "Genes need mitosis too." hit.
        // That makes 4 rows.
        assertEquals(4, results.getAdapter().getCount());
        assertEquals("Chapter 1", results.getAdapter().getItem(0));
        assertEquals("Chapter 2", results.getAdapter().getItem(2));

        // Row 3 is chapter 2's only hit. Its view is clicked directly instead of through the list.
        View secondHit = results.getAdapter().getView(3, null, results);
        secondHit.performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(search.get()).getResultCode());
        assertTrue(search.get().isFinishing());
        String href = EpubNavigationHelper.getInstance().getCurrentRelativeHref();
        // Choosing a hit returns RESULT_OK, finishes the search screen and points navigation at
        // the section. The occurrence index (0, the first in that section) and the term are passed
        // as query parameters.
        assertTrue(href, href.contains(ch2.getAbsolutePath().hashCode() + "/OEBPS/s1.xhtml?searchOccurrence=0&searchTerm=mitosis"));
    }

    @Test
    public void fontSizePopupEnlargesThePageTextAndKeepsIt() throws Exception {
        File ch1 = ReaderTestBooks.writeChapter(tmp.newFolder("ch1"), "c1", "Cells", "Cells live.");
        WebView page = openReader(ReaderTestBooks.book(tmp.newFolder("search"), ch1));
        openTocEntry(0, 0);
        // Recorded so the check below is relative: if the zoom starts at 100, one tap is expected
        // to leave 110.
        int before = page.getSettings().getTextZoom();

        new FontSizeMgr(page, page).displayFontSizeWindow();
        // The popup is fetched through the application shadow, as the latest popup window shown.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(com.example.readerlib.R.id.increase_font_view).performClick();
        popup.dismiss();

        // One increase tap raises the zoom by 10 both on the page and in the stored preference, so
        // the size is kept.
        assertEquals(before + 10, page.getSettings().getTextZoom());
        assertEquals(before + 10, ReaderPreferencesMgr.getInstance().getTextZoom());
    }
}
