/*
 * Tests EpubReaderActivity on a course of two chapters. The course is stored through BookDAO and
 * written to disk as a download leaves it: each chapter's EPUB is unpacked beside a serialized
 * parsed book. Before each test, the large arguments are pushed through LargeTransactionArgs and
 * only then is the activity built; the player fragment and its WebView are then found by tag. The
 * tests call the page's JavaScript interfaces and web client directly. They cover moving to the
 * next section and chapter, full-screen images, the MathJax blocking fragment, chapter links, the
 * in-app browser and back, and the font button.
 */
package com.landeto.cedmobile.view.activity.epub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.Menu;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.landeto.cedmobile.BooksTestSupport;
import com.landeto.cedmobile.R;
import com.landeto.cedmobile.app.App;
import com.landeto.cedmobile.model.dao.book.BookDAO;
import com.landeto.cedmobile.model.mob.AssetDetailWrapper;
import com.landeto.cedmobile.model.mob.Bookbag;
import com.landeto.cedmobile.model.mob.CEPBookVO;
import com.landeto.cedmobile.view.activity.epub.module.chapterlink.ChapterLinkModule;
import com.landeto.clo.browser.BrowserFragment;
import com.landeto.clo.player.api.module.feature.imageviewer.ImageFragment;
import com.landeto.clo.player.api.module.feature.imageviewer.ImageViewModuleImpl;
import com.landeto.clo.player.api.module.feature.mathjax.MathJaxModuleImpl;
import com.landeto.clo.utils.BookSerilizationUtils;
import com.landeto.clo.utils.BookUtil;
import com.landeto.ePubReader.android.ReaderTestBooks;
import com.landeto.mobileiatlasvos.service.iatlas.AssetVO;
import com.landeto.mobileiatlasvos.service.iatlas.BookVO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import nl.siegmann.epublib.domain.Book;

/** The older EPUB player, started the way its code expects: arguments pushed, then the activity. */
@RunWith(RobolectricTestRunner.class)
public class EpubReaderActivityTest {

    /**
     * Holds the chapter sources and zipped EPUBs; the rule deletes them after each test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private ActivityController<EpubReaderActivity> reader;
    /**
     * The course's chapters as Bookbag lists them: index 0 is Cells and index 1 is Genes.
     */
    private List<AssetDetailWrapper> chapters;
    private CEPEPubReaderFragment player;
    private WebView page;

    /** A course of two downloaded chapters; the player opens the first. */
    @Before
    public void openFirstChapter() throws Exception {
        // Resets the shared state so that the course below is the first book Bookbag returns.
        BooksTestSupport.resetStatics();
        Context app = App.getContext();
        BookDAO.addOrUpdateBook(course(chapter("C1", "Cells", 1), chapter("C2", "Genes", 2)), app, false);
        CEPBookVO course = Bookbag.getBooks(app).get(0);
        chapters = Bookbag.getAssets(course);
        // Chapter 1 gets two sections, so the player can move within it before moving on to
        // chapter 2, which has one.
        Book cells = download(chapters.get(0), "Cells live.", "Cells divide.");
        download(chapters.get(1), "Genes code proteins.");

        // Pushed before the activity is built, which reads the arguments on start. They are the
        // chapter list, the first parsed book, its first TOC entry, its unpacked folder, the
        // course and chapter index 0.
        LargeTransactionArgs.pushTempTransactionArgs(new LargeTransactionArgs(chapters, cells,
                cells.getTableOfContents().getTocReferences().get(0), exploded(chapters.get(0)), course, 0));
        reader = Robolectric.buildActivity(EpubReaderActivity.class).setup();
        idle();
        player = (CEPEPubReaderFragment) reader.get().getSupportFragmentManager().findFragmentByTag("MHEEPubReaderFragment");
        page = player.getWebView();
    }

    @After
    public void close() {
        reader.pause().stop().destroy();
    }

    @Test
    public void opensADownloadedChapterAndMovesToTheNextChapter() {
        // The first section of chapter 1 loads as a file URL from its unpacked folder, and the
        // peek view names the next section "Cells part 2".
        assertEquals("file://" + exploded(chapters.get(0)) + "/OEBPS/s1.xhtml", shadowOf(page).getLastLoadedUrl());
        TextView next = player.getNextPeekAView().findViewById(R.id.t_section_name);
        assertEquals("Cells part 2", next.getText().toString());

        // the page is pulled past its end (EPubView2 hands that to its delegate): first the
        // chapter's last section, then the next chapter
        assertTrue(player.onNavigateNext(null));
        idle();
        assertEquals("file://" + exploded(chapters.get(0)) + "/OEBPS/s2.xhtml", shadowOf(page).getLastLoadedUrl());
        // From the chapter's last section, next moves to chapter 2's first section and sets the
        // arguments' chapter index to 1.
        assertTrue(player.onNavigateNext(null));
        idle();
        assertEquals("file://" + exploded(chapters.get(1)) + "/OEBPS/s1.xhtml", shadowOf(page).getLastLoadedUrl());
        assertEquals(1, player.getLargeTransactionArgs().chapterIndex);
    }

    @Test
    public void anImageTappedOnThePageOpensFullScreen() {
        // Calls the page's "ImageUI" bridge as the page script would; showing an image adds
        // ImageFragment.
        ImageViewModuleImpl images = (ImageViewModuleImpl) shadowOf(page).getJavascriptInterface("ImageUI");
        images.showImageFullScreen("file://" + exploded(chapters.get(0)) + "/OEBPS/figure.png");
        idle();
        assertTrue(reader.get().getSupportFragmentManager().findFragmentByTag("ImageFragment") instanceof ImageFragment);
    }

    @Test
    public void thePageIsBlockedWhileMathJaxTypesets() {
        MathJaxModuleImpl math = (MathJaxModuleImpl) shadowOf(page).getJavascriptInterface("MathML");
        math.onMathJaxWillLoad();
        idle();
        // BlockUIFragment must be present between will-load and has-loaded, and gone afterwards.
        assertNotNull(reader.get().getSupportFragmentManager().findFragmentByTag("BlockUIFragment"));
        math.onMathJaxHasLoaded();
        idle();
        assertNull(reader.get().getSupportFragmentManager().findFragmentByTag("BlockUIFragment"));
    }

    @Test
    public void aLinkIntoAnotherChapterOpensThatChapter() {
        ChapterLinkModule links = (ChapterLinkModule) shadowOf(page).getJavascriptInterface("ChapterLinkModule");
        // 2 opens Genes, whose sequence is 2 and which is chapters.get(1). The player fragment is
        // replaced, so it is looked up again.
        links.chapterLinkClicked(2, "s1.xhtml");
        idle();
        CEPEPubReaderFragment opened = (CEPEPubReaderFragment) reader.get().getSupportFragmentManager().findFragmentByTag("MHEEPubReaderFragment");
        assertEquals("file://" + exploded(chapters.get(1)) + "/OEBPS/s1.xhtml", shadowOf(opened.getWebView()).getLastLoadedUrl());
    }

    @Test
    public void aWebLinkOnThePageOpensTheInAppBrowser() {
        // The http link is taken over (true) and opened in BrowserFragment's web view instead of
        // the chapter page.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://localhost/help.html"));
        idle();
        BrowserFragment browser = (BrowserFragment) reader.get().getSupportFragmentManager().findFragmentByTag("BrowserFragment");
        WebView web = browser.getView().findViewById(com.landeto.clo.R.id.clo_browser_webview);
        assertEquals("http://localhost/help.html", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void backAfterALinkInTheBrowserReturnsToThePreviousPage() {
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://localhost/help.html"));
        idle();
        WebView web = reader.get().getSupportFragmentManager().findFragmentByTag("BrowserFragment").getView().findViewById(com.landeto.clo.R.id.clo_browser_webview);
        // the web view's history once a link on the help page is followed
        shadowOf(web).pushEntryToHistory("http://localhost/help.html");
        shadowOf(web).pushEntryToHistory("http://localhost/more.html");

        // With two entries in the history, back steps back inside the browser: the browser
        // fragment stays and help.html is shown again.
        reader.get().onBackPressed();
        idle();
        assertNotNull(reader.get().getSupportFragmentManager().findFragmentByTag("BrowserFragment"));
        assertEquals("http://localhost/help.html", web.getOriginalUrl());
    }

    @Test
    public void theFontButtonEnlargesThePageText() {
        Menu menu = ((Toolbar) reader.get().findViewById(R.id.tool_bar)).getMenu();
        assertTrue(menu.findItem(R.id.increase_font).isVisible());
        menu.performIdentifierAction(R.id.increase_font, 0);
        // One press of the font button sets the page's text zoom to 120.
        assertEquals(120, page.getSettings().getTextZoom());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A group E student MOB_BOOK asset, which the course treats as a chapter.
     */
    private static AssetVO chapter(String id, String name, int sequence) {
        AssetVO asset = new AssetVO();
        asset.setAssetID(id);
        asset.setAssetName(name);
        asset.setAssetSequence(sequence);
        asset.setAssetType("MOB_BOOK");
        asset.setAssetGroupCode("E");
        asset.setAssetTargetAudience("STUDENTS");
        return asset;
    }

    /**
     * Course B1, a STUDENT CONNECTED book titled Biology, holding the given chapters.
     */
    private static BookVO course(AssetVO... chapters) {
        BookVO book = new BookVO();
        book.setBookID("B1");
        book.setBookTitle("Biology");
        book.setBookEditionType("STUDENT");
        book.setBookContentArea("CONNECTED");
        book.setBookSequence(1);
        book.setBookAssets(new Vector<AssetVO>(Arrays.asList(chapters)));
        return book;
    }

    /**
     * The folder a chapter's EPUB is unpacked into: the asset id plus "_exploded" inside the
     * chapter's asset dir.
     */
    private static File exploded(AssetDetailWrapper chapter) {
        return new File(chapter.getAssetDir(), chapter.asset.getiAtlasAsset().getAssetID() + "_exploded");
    }

    /** What the app keeps of a downloaded chapter: its EPUB unzipped beside the parsed book (FileUtil.unzip). */
    private Book download(AssetDetailWrapper chapter, String... texts) throws Exception {
        String id = chapter.asset.getiAtlasAsset().getAssetID();
        // Writes the chapter's sections, zips them into an .epub, then lets BookUtil.process
        // unpack it into the exploded folder and return the parsed book.
        File folder = ReaderTestBooks.writeChapter(tmp.newFolder(id), id, chapter.asset.getiAtlasAsset().getAssetName(), texts);
        File epub = ReaderTestBooks.zip(folder, tmp.newFile(id + ".epub"));
        Book book = BookUtil.process(epub, exploded(chapter), BookUtil.Destructive.kTrue);
        // The parsed book is saved as the id plus ".bookdat" in the asset dir, beside the unpacked
        // folder.
        BookSerilizationUtils.serialize(book, new File(chapter.getAssetDir(), id + ".bookdat"));
        return book;
    }
}
