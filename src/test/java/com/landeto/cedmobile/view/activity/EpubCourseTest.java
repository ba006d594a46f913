/*
 * Drives an EPUB course through the app's own screens: the course list, the course's detail
 * screen, the SDK launcher and finally RendererActivity. It works against the BooksTestSupport
 * server and a local Firebase server. Each test signs in and opens the course, downloads chapters
 * from the reader's table of contents, and runs the download service until a chapter's transaction
 * state is COMPLETE. It then checks what the reader's WebView was asked to load or what Firebase
 * holds. The hooks clear state kept across tests: the asset download map, the book open in
 * ReaderCore, the Firebase properties and the "SC" security provider.
 */
package com.landeto.cedmobile.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.landeto.cedmobile.BooksTestSupport;
import com.landeto.cedmobile.R;
import com.landeto.cedmobile.app.AppConfig;
import com.landeto.cedmobile.controller.io.net.CEPAssetManager;
import com.landeto.cedmobile.controller.io.net.iatlas.sync.Environment;
import com.landeto.downloaderlibrary.services.DownloadService;
import com.landeto.ePubReader.android.firebase.LocalFirebaseServer;
import com.landeto.ePubReader.android.annotations.dataMgr.AnnotationsDataMgr;
import com.landeto.ePubReader.android.annotations.dataMgr.DataManagersType;
import com.landeto.ePubReader.android.internal.AndroidJSIntfImpl;
import com.landeto.ePubReader.android.internal.ReaderCore;
import com.landeto.ePubReader.android.models.Book;
import com.landeto.ePubReader.android.launcher.SdkLauncherActivity;
import com.landeto.ePubReader.android.models.TransactionState;
import com.landeto.ePubReader.android.viewRenderer.viewController.ReaderScreenTestCase;
import com.landeto.ePubReader.android.viewRenderer.viewController.RendererActivity;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;

import javax.net.ssl.HttpsURLConnection;

/** An EPUB course (a group "F" parent and its chapters) opened from its detail screen in the reader. */
@RunWith(RobolectricTestRunner.class)
public class EpubCourseTest {

    /**
     * The Robolectric application, used to reach the content resolver before signing in.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept between calls to runServices, which takes the current controller and returns the one to
     * keep, and destroyed in close.
     */
    private ServiceController<DownloadService> service;
    /**
     * The current reader. openReader replaces it, and close tears down whichever reader is open.
     */
    private ActivityController<RendererActivity> reader;
    /**
     * The course's detail screen, kept so that openReader can start the reader again from the same
     * book row.
     */
    private Activity detail;

    @Before
    public void signIn() throws Exception {
        // The Firebase URL and secret point the app at a local Firebase server started for this
        // test.
        System.setProperty(Environment.FIREBASE_PROPERTY, LocalFirebaseServer.start());
        System.setProperty(Environment.FIREBASE_SECRET_PROPERTY, LocalFirebaseServer.SECRET);
        // The system starts the manifest's providers with the process; Robolectric only on first use.
        app.getContentResolver().acquireContentProviderClient("com.landeto.cedmobile.lifecycle-process").close();
        // Clears any downloads a previous test left in the static map, so this test's downloads
        // start from nothing.
        CEPAssetManager.assetDownloadMap.clear();
        BooksTestSupport.signIn("student1", "student1pass");
        // Makes HttpsURLConnection use the test server's client SSL context, so HTTPS calls made
        // through it reach the local server.
        HttpsURLConnection.setDefaultSSLSocketFactory(BooksTestSupport.server().clientSslContext().getSocketFactory());
    }

    @After
    public void close() {
        // Pauses, stops and destroys in lifecycle order. This is skipped when a test failed before
        // any reader was opened.
        if (reader != null) reader.pause().stop().destroy();
        if (service != null) service.destroy();
        CEPAssetManager.assetDownloadMap.clear();
        ReaderCore.getInstance().setBook(null); // no book open in the next tests, as in a new process
    }

    @AfterClass
    public static void stopServer() {
        BooksTestSupport.stop();
        System.clearProperty(Environment.FIREBASE_PROPERTY);
        System.clearProperty(Environment.FIREBASE_SECRET_PROPERTY);
        // Removes the "SC" security provider from the JVM-wide list so that it does not outlast
        // this class.
        java.security.Security.removeProvider("SC");
    }

    @Test
    public void theCourseOpensInTheReaderAndAChapterDownloadedFromTheDrawerShowsItsPage() throws Exception {
        openCourse();
        // The course opens with one data source for each of its two chapters, and the first is
        // titled Rocks.
        assertEquals(2, ReaderCore.getInstance().getBook().getDataSources().size());
        assertEquals("Rocks", ReaderCore.getInstance().getBook().getDataSrc(0).getDataSrcTitle());

        // Downloads chapter index 1 from the reader's table of contents, then opens its first
        // entry.
        download(1);
        openTocEntry(1, 0);
        assertTrue(shownPage(), shownPage().endsWith("/OEBPS/page1.xhtml"));
        // The file check shows that chapter A402 was unpacked into the assets dir, not only marked
        // complete.
        assertTrue(new File(AppConfig.getAssetsDir(), "A402/OEBPS/page1.xhtml").isFile());
    }

    @Test
    public void aHighlightInTheSecondOfTwoChaptersWithTheSameSpineIdsIsListedUnderIt() throws Exception {
        openCourse();
        Book book = ReaderCore.getInstance().getBook();
        // Downloads every chapter at once, then polls until both sources are COMPLETE, running the
        // services on each poll so that queued downloads make progress.
        reader.get().findViewById(com.example.readerlib.R.id.top_level_toc_download_all).performClick();
        LocalFirebaseServer.await(() -> { runServices(); return book.getDataSrc(0).getTransactionState() == TransactionState.COMPLETE
                && book.getDataSrc(1).getTransactionState() == TransactionState.COMPLETE; });
        openTocEntry(1, 0);
        // Robolectric's WebView loads nothing, so onPageStarted is fired by hand to let the host
        // attach to the page.
        pageStarts();

        // the page script saves the page's highlights through its bridge
        WebView page = reader.get().findViewById(com.example.readerlib.R.id.epubview);
        ((AndroidJSIntfImpl) shadowOf(page).getJavascriptInterface("Android"))
                .postMessage("annotationModule", "{\"action\":\"saveAnnotations\",\"content\":{\"h1\":{\"color\":\"yellow-highlight\","
                        + "\"highlight\":true,\"text\":\"Rain\",\"cfi\":\"/6/4!/4/2:0\",\"createdDate\":1,\"modifiedDate\":1}}}");
        // The book's Firebase annotations URL, mapped by LocalFirebaseServer.path to the key its
        // get reads. The wait lasts until something other than JSON "null" is stored there.
        String annotations = LocalFirebaseServer.path(book.getFirebaseContext().getAnnotationsURLString());
        LocalFirebaseServer.await(() -> !LocalFirebaseServer.get(annotations).equals("null"));

        // the highlights list reads them back with their chapters
        AnnotationsDataMgr highlights = AnnotationsDataMgr.getInstance(DataManagersType.FIREBASE);
        // The highlight's cfi could match the same spine ids in either chapter. It must be listed
        // under Water, the chapter it was saved from.
        LocalFirebaseServer.await(() -> highlights.getHighlights().size() == 1);
        assertEquals("Water", highlights.getHighlights().get(0).getChapterTitle());
        // Releases the data manager's singleton so that the next test gets a fresh one.
        AnnotationsDataMgr.destroyInstance();
    }

    @Test
    public void reopeningACourseReadOnElsewhereOffersThatLocationAndOkGoesThere() throws Exception {
        openCourse();
        download(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4)); // the reader's start-up look at the saved location
        // Opens entry 1 of chapter 0, which the next wait expects to be the page marked p2.
        openTocEntry(0, 1);
        pageStarts();
        String location = LocalFirebaseServer.path(ReaderCore.getInstance().getBook().getFirebaseContext().getStateUrlString());
        // Waits until the stored reading state contains the [p2] marker of the page just opened.
        LocalFirebaseServer.await(() -> LocalFirebaseServer.get(location).contains("[p2]"));
        // The reader is closed before another device's location is written, so that the reopened
        // reader reads it fresh.
        reader.pause().stop().destroy();
        LocalFirebaseServer.put(location, "\"epubcfi(/2/6/6[p3]!)\""); // read on to page 3 on another device

        // Reopens the reader from the kept detail screen.
        openReader();
        // A hundred rounds of idling and sleeping 20 ms give about two seconds for an answer from
        // another thread to reach the main looper.
        for (int i = 0; i < 100; i++) { idle(); Thread.sleep(20); } // the database answers the reader's look
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        // The latest dialog must be the reader's last-location prompt, matched by its
        // load_last_location_msg text.
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(reader.get().getString(com.example.readerlib.R.string.load_last_location_msg),
                ((TextView) prompt.findViewById(android.R.id.message)).getText().toString());
        // OK moves to the location written from elsewhere, which is page 3.
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(shownPage(), shownPage().endsWith("/OEBPS/page3.xhtml"));
    }

    @Test
    public void theReaderComesBackFromAnotherScreenAndStillTurnsPages() throws Exception {
        openCourse();
        download(1);
        openTocEntry(1, 0);

        reader.pause().stop().restart().start().resume(); // as behind the note editor
        idle();
        // After coming back, the reader fragment must still report page2 as the next section, so
        // page turning survived the restart.
        String next = reader.get().getNextSectionPath(ReaderScreenTestCase.readerFragment(reader.get()));
        assertTrue(next, next.endsWith("/OEBPS/page2.xhtml"));
    }

    @Test
    public void theReaderTurnsWithTheDeviceBeforeAnyChapterIsDownloaded() throws Exception {
        openCourse();
        // Copies the current configuration and changes only its orientation, so the reader goes
        // through a configuration change before anything is downloaded.
        Configuration landscape = new Configuration(reader.get().getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        reader.configurationChange(landscape);
        idle();

        download(1);
        // After the rotation, downloading and opening still lead to page1.
        openTocEntry(1, 0);
        assertTrue(shownPage(), shownPage().endsWith("/OEBPS/page1.xhtml"));
    }

    // ---------------------------------------------------------------- the user's way in

    /** From the course list, the course's detail screen, then its book row: the reader as it shows. */
    private void openCourse() throws Exception {
        // Starts at the course list and runs the sync it requests, so that the courses arrive from
        // the test server.
        Activity courses = Robolectric.buildActivity(NavigationActivity.class).setup().get();
        BooksTestSupport.performRequestedSync();
        RecyclerView list = courses.findViewById(R.id.course_recycler_view);
        // Waits for three course cards; this course is the third.
        BooksTestSupport.until(() -> list.getAdapter() != null && list.getChildCount() == 3);
        list.getChildAt(2).findViewById(R.id.course_card_group).performClick();
        // follow asserts that the detail screen was the next activity started, then builds it.
        detail = follow(courses, BookDetailActivity.class);
        openReader();
    }

    /**
     * Opens the reader from the detail screen's book row, which is group 1 of the asset list.
     */
    private void openReader() {
        ExpandableListView assets = detail.findViewById(R.id.book_asset_list);
        // Converts the group's packed position to a flat position. The list is laid out 4000 px
        // tall so the row has a view, whose child index is the flat position minus the first
        // visible position.
        int flat = assets.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(1));
        assets.layout(0, 0, 480, 4000);
        assets.performItemClick(assets.getChildAt(flat - assets.getFirstVisiblePosition()), flat, assets.getItemIdAtPosition(flat));
        idle();
        // The row starts SdkLauncherActivity, whose next started intent is the one used to build
        // RendererActivity.
        Activity launcher = follow(detail, SdkLauncherActivity.class);
        Intent toReader = shadowOf(launcher).getNextStartedActivity();
        reader = Robolectric.buildActivity(RendererActivity.class, toReader).setup();
        idle();
    }

    /**
     * Clicks the chapter's table-of-contents group, then polls until that chapter's data source is
     * COMPLETE, running the services on each poll.
     */
    private void download(int chapter) throws Exception {
        tocGroup(chapter).performClick();
        LocalFirebaseServer.await(() -> { runServices(); return ReaderCore.getInstance().getBook().getDataSrc(chapter).getTransactionState() == TransactionState.COMPLETE; });
    }

    /** The host's part when the reader's page starts loading (Robolectric's WebView loads nothing). */
    private void pageStarts() {
        WebView page = reader.get().findViewById(com.example.readerlib.R.id.epubview);
        // Passes the page's last loaded URL, the one the reader asked to show.
        shadowOf(page).getWebViewClient().onPageStarted(page, shownPage(), null);
        idle();
    }

    /**
     * The last URL loaded into the reader's WebView, which the tests treat as the shown page.
     */
    private String shownPage() {
        return shadowOf((WebView) reader.get().findViewById(com.example.readerlib.R.id.epubview)).getLastLoadedUrl();
    }

    /**
     * Asserts that the next activity started from "from" is "to", then builds it from that intent
     * and lets it settle.
     */
    private static Activity follow(Activity from, Class<? extends Activity> to) {
        Intent started = shadowOf(from).getNextStartedActivity();
        assertEquals(to.getName(), started.getComponent().getClassName());
        Activity next = Robolectric.buildActivity(to, started).setup().get();
        idle();
        return next;
    }

    /**
     * Gets the chapter's group view straight from the adapter, so it can be clicked without the
     * list being laid out.
     */
    private android.view.View tocGroup(int chapter) {
        ExpandableListView toc = reader.get().findViewById(com.example.readerlib.R.id.top_level_toc_list);
        return toc.getExpandableListAdapter().getGroupView(chapter, false, null, toc);
    }

    private void openTocEntry(int chapter, int entry) {
        ReaderScreenTestCase.openTocEntry(reader.get(), chapter, entry);
    }

    /**
     * Stores the returned controller so the same service is reused and can be destroyed in close.
     */
    private void runServices() {
        service = BooksTestSupport.runServices(service);
    }

    /**
     * Runs everything queued on the main looper.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
