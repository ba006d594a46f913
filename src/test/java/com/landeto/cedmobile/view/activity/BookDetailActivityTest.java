/*
 * Drives the book detail screen with Robolectric against the server set up by BooksTestSupport.
 * Each test signs in, syncs, opens the first course and expands its chapter group. It then taps or
 * long-presses rows and checks files under the assets directory, the per-user asset rows, and the
 * dialogs or activities started. open() must run before any helper that reads list, because it
 * builds the activity and assigns that field. Background work is polled through await() and
 * advanced with runServices(), which keeps the DownloadService controller in service;
 * stopService() destroys it after each test.
 */
package com.landeto.cedmobile.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.landeto.PdfLaunchParams;
import com.landeto.cedmobile.BooksTestSupport;
import com.landeto.cedmobile.R;
import com.landeto.cedmobile.app.AppConfig;
import com.landeto.cedmobile.controller.io.net.CEPAssetManager;
import com.landeto.cedmobile.controller.io.net.iatlas.sync.accounts.AccountUtil;
import com.landeto.cedmobile.controller.io.net.iatlas.sync.adapter.SyncAdapter;
import com.landeto.cedmobile.controller.io.net.iatlas.sync.iAtlasRestAdapter;
import com.landeto.cedmobile.model.EPubReader.SectionHeaderTitle;
import com.landeto.cedmobile.model.dao.asset.AssetUserDAO;
import com.landeto.cedmobile.model.mob.AssetDetailWrapper;
import com.landeto.cedmobile.model.mob.BookDetailVO;
import com.landeto.cedmobile.model.mob.Bookbag;
import com.landeto.cedmobile.model.mob.CEPAssetUserVO;
import com.landeto.cedmobile.model.mob.CEPBookVO;
import com.landeto.cedmobile.view.activity.pdf.radaee.PDFActivity;
import com.landeto.cedmobile.view.adapter.downloader.rows.BookItemGroupRowVO;
import com.landeto.cedmobile.view.fragment.downloader.DownloaderFragment;
import com.landeto.downloaderlibrary.services.DownloadService;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

/** A course's detail screen against the stand-in server: its chapters, download, cancel, delete, a failed download and opening a PDF. */
@RunWith(RobolectricTestRunner.class)
public class BookDetailActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Controller returned by BooksTestSupport.runServices and passed back into it on the next
     * call; it stays null in a test that never runs services, hence the null check in
     * stopService().
     */
    private ServiceController<DownloadService> service;
    /**
     * Chapter list of the most recently opened detail screen; open() reassigns it, so tests that
     * call open() twice act on the second screen.
     */
    private ExpandableListView list;

    @Before
    public void signInAndSync() throws Exception {
        CEPAssetManager.assetDownloadMap.clear(); // the app's downloads of an earlier run (static)
        BooksTestSupport.signIn("student1", "student1pass");
        // Sets the default socket factory of every HttpsURLConnection to the one from the server's
        // client SSL context, so HTTPS connections the app opens that way can reach this server.
        HttpsURLConnection.setDefaultSSLSocketFactory(BooksTestSupport.server().clientSslContext().getSocketFactory());
    }

    @After
    public void stopService() {
        if (service != null) service.destroy();
        // Clearing again afterwards keeps a download left in the static map from reaching the next
        // test.
        CEPAssetManager.assetDownloadMap.clear();
    }

    @AfterClass
    public static void stopServer() {
        // Stops the shared server once, after every test in the class has run.
        BooksTestSupport.stop();
    }

    @Test
    public void listsTheCoursesChapters() throws Exception {
        open();
        // Group 0 is the books section header and group 1 holds the course's chapters, which is
        // why every helper addresses chapters as children of group 1.
        assertEquals(R.string.header_books, ((SectionHeaderTitle) list.getExpandableListAdapter().getGroup(0)).getHeaderTitle());
        assertEquals(3, list.getExpandableListAdapter().getChildrenCount(1));
        assertEquals("Rocks", chapter(0).asset.getiAtlasAsset().getAssetName());
        assertEquals("Lab Guide", chapter(2).asset.getiAtlasAsset().getAssetName());
    }

    @Test
    public void aChapterDownloadsUnzipsAndTheDownloadsTabListsIt() throws Exception {
        // The tab groups chapters under their book's parent asset, which leads the chapters in a course.
        BooksTestSupport.editServer(json -> ((ArrayNode) json.path("books").get(0).path("bookAssets")).insertObject(0)
                .put("assetID", "A100").put("assetName", "Earth Science").put("assetType", "MOB_BOOK")
                .put("assetGroupCode", "A").put("assetTargetAudience", "STUDENTS").put("assetSequence", 0));
        // download(0) taps the first chapter, A101, and runs the service until the adapter marks
        // it downloaded; the chapter must then be unzipped under A101 and its user row must carry
        // a download date.
        open();
        download(0);
        assertTrue(new File(AppConfig.getAssetsDir(), "A101/OEBPS/page1.xhtml").isFile());
        assertNotNull(AssetUserDAO.Companion.getCEPAssetUser("A101", "B100", "student1", app).getDownloadedDate());

        // A bare AppCompatActivity hosts DownloaderFragment so the downloads tab can be checked on
        // its own; commitNow attaches it synchronously and idle() lets its list fill.
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new DownloaderFragment()).commitNow();
        idle();
        ExpandableListAdapter tab = ((ExpandableListView) host.findViewById(R.id.books_expandable_list_view)).getExpandableListAdapter();
        // Group 1 of the tab is the parent asset A100 inserted above, with the downloaded chapter
        // A101 as its first child.
        assertEquals("A100", ((BookItemGroupRowVO) tab.getGroup(1)).getAssetId());
        assertEquals("A101", ((CEPAssetUserVO) tab.getChild(1, 0)).getAssetId());
    }

    @Test
    public void cancelStopsTheDownload() throws Exception {
        open();
        tapChapter(0);
        // Waiting until the chapter reports downloading and a service start is queued makes the
        // second tap land on a running download, which shows a dialog whose negative button
        // cancels it.
        await(() -> chapter(0).isDownloading() && shadowOf(app).peekNextStartedService() != null);
        tapChapter(0);
        latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Runs services for a full 1.5 s, so a cancel that did not take effect would have had time
        // to finish the download and fail the checks below.
        runServicesFor(1500);
        assertFalse(chapter(0).isDownloaded());
        assertFalse(new File(AppConfig.getAssetsDir(), "A101/OEBPS").exists());
        assertNull(AssetUserDAO.Companion.getCEPAssetUser("A101", "B100", "student1", app));
    }

    @Test
    public void aServerErrorEndsTheDownloadAsCanceled() throws Exception {
        // Points the second chapter, A102, at a media path the server does not serve, so its
        // download gets an error reply.
        BooksTestSupport.editServer(json -> ((ObjectNode) json.path("books").get(0).path("bookAssets").get(1))
                .put("assetMediaURL", "/media/missing.zip"));
        open();
        tapChapter(1);
        // Advances the service on each poll until the chapter's wrapper is marked canceled; the
        // null user row afterwards shows that no download was recorded.
        await(() -> { runServices(); return Bookbag.getWrapper(chapter(1).asset).isCanceled(); });
        assertNull(AssetUserDAO.Companion.getCEPAssetUser("A102", "B100", "student1", app));
    }

    @Test
    public void aDownloadedChapterIsDeleted() throws Exception {
        open();
        download(0);
        // The flat position counts the header group's row before the chapters, so converting the
        // packed position passes the listener the same position a real press on that row would
        // give.
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 0));
        list.getOnItemLongClickListener().onItemLongClick(list, rowAt(flat), flat, list.getItemIdAtPosition(flat));
        // Picks the first item of the popup menu opened by the long press, then confirms the
        // dialog it raises; the files are deleted in the background, so the test waits for the
        // A101 folder to go.
        shadowOf(ShadowPopupMenu.getLatestPopupMenu()).getOnMenuItemClickListener()
                .onMenuItemClick(ShadowPopupMenu.getLatestPopupMenu().getMenu().getItem(0));
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> !new File(AppConfig.getAssetsDir(), "A101").exists());
        assertNull(AssetUserDAO.Companion.getCEPAssetUser("A101", "B100", "student1", app));
    }

    @Test
    public void aLongPressOnTheBooksHeaderOffersNothing() throws Exception {
        open();
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(0));
        assertTrue(list.getAdapter().getItem(flat) instanceof SectionHeaderTitle);
        // The listener returns true, consuming the press on the header, yet opens no popup menu.
        assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, rowAt(flat), flat, list.getItemIdAtPosition(flat)));
        assertNull(ShadowPopupMenu.getLatestPopupMenu());
    }

    @Test
    public void anExpiredSessionThatCannotSignInAgainLeadsToSignIn() throws Exception {
        open();
        // Changing the user's password on the server and giving the OAuth consumer an unusable
        // token makes the request behind the next tap fail, and signing in again with the old
        // password cannot succeed.
        BooksTestSupport.editServer(json -> ((ObjectNode) json.path("users").get(0)).put("password", "changed"));
        iAtlasRestAdapter.getOAuthConsumer().setTokenWithSecret("expired", "expired");
        tapChapter(0);
        await(() -> ShadowDialog.getLatestDialog() != null);
        // Confirming the dialog that follows must start LoginActivity.
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aChangedMediaHashOffersTheUpdateInOneDialog() throws Exception {
        open();
        download(0);
        // After A101 is downloaded, its media hash on the server changes, so the next tap finds
        // the local copy out of date and must show the update message in a single dialog.
        BooksTestSupport.editServer(json -> ((ObjectNode) json.path("books").get(0).path("bookAssets").get(0)).put("assetMediaHash", "rocks-v2"));
        tapChapter(0);
        await(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertEquals(app.getString(R.string.update_asset),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void aDownloadedPdfOpensFromTheDownloadedFile() throws Exception {
        open();
        download(2);
        // A second open() builds a fresh screen that finds the PDF already downloaded; clearing
        // the queue drops any PDF screen started while downloading, so the one read below comes
        // from the tap.
        open();
        shadowOf(app).clearNextStartedActivities();
        tapChapter(2);
        File pdf = new File(AppConfig.getAssetsDir(), "A103/A103.pdf");
        assertTrue(pdf.isFile());
        assertEquals(pdf.getPath(), awaitPdfScreen().path);
    }

    @Test
    public void aDownloadedPdfStillOpensWhenItsUpdateCheckFails() throws Exception {
        open();
        download(2);
        open();
        // Renaming the asset on the server makes the update check for A103 fail, yet the tap must
        // still open the local file.
        BooksTestSupport.editServer(json -> ((ObjectNode) json.path("books").get(0).path("bookAssets").get(2)).put("assetID", "A199"));
        shadowOf(app).clearNextStartedActivities();
        tapChapter(2);
        assertEquals(new File(AppConfig.getAssetsDir(), "A103/A103.pdf").getPath(), awaitPdfScreen().path);
    }

    @Test
    public void aPdfDownloadedWhileTheScreenIsShownOpens() throws Exception {
        open();
        download(2);
        // A download that finishes while the detail screen is shown launches the PDF screen with
        // no further tap.
        assertEquals(new File(AppConfig.getAssetsDir(), "A103/A103.pdf").getPath(), awaitPdfScreen().path);
    }

    // ---------------------------------------------------------------- the host's part

    private void open() throws Exception {
        // Runs a full sync on this thread for the signed-in account, then polls Bookbag until
        // course B100 is found, calling Bookbag.getBooks(app) before each lookup by ID.
        new SyncAdapter(app, true).onPerformSync(AccountUtil.getAccount(), new Bundle(), null, null, new SyncResult());
        await(() -> { Bookbag.getBooks(app); return Bookbag.getBooks("B100", app) != null; });
        CEPBookVO book = Bookbag.getBooks("B100", app).get(0);
        Intent intent = new Intent(app, BookDetailActivity.class).putExtra("ARG_BOOK", book);
        BookDetailActivity activity = Robolectric.buildActivity(BookDetailActivity.class, intent).setup().get();
        idle();
        list = activity.findViewById(R.id.book_asset_list);
        // Expands group 1 so the chapter rows exist for tapChapter and rowAt.
        tap(ExpandableListView.getPackedPositionForGroup(1));
    }

    private PdfLaunchParams awaitPdfScreen() {
        Intent[] started = new Intent[1];
        // The one-element array lets the lambda hand back the intent it took;
        // getNextStartedActivity removes it from the queue, so it can be read only once.
        await(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(PDFActivity.class.getName(), started[0].getComponent().getClassName());
        return (PdfLaunchParams) started[0].getSerializableExtra("EXTRA_PDF_LAUNCH_PARAMS");
    }

    private AssetDetailWrapper chapter(int index) {
        return ((BookDetailVO) list.getExpandableListAdapter().getGroup(1)).getChapterAssets().get(index);
    }

    private View rowAt(int flat) {
        // Lays the list out in a 480x4000 box, tall enough to attach every row as a child, so the
        // flat position minus the first visible position indexes getChildAt; a row outside the
        // laid-out area would come back null.
        list.layout(0, 0, 480, 4000);
        return list.getChildAt(flat - list.getFirstVisiblePosition());
    }

    private void tapChapter(int index) {
        tap(ExpandableListView.getPackedPositionForChild(1, index));
    }

    private void tap(long packedPosition) {
        int flat = list.getFlatListPosition(packedPosition);
        // Runs the list's click handling for that row as a touch would; idle() then runs whatever
        // the handler posted to the main looper.
        list.performItemClick(rowAt(flat), flat, list.getItemIdAtPosition(flat));
        idle();
    }

    private void download(int index) {
        tapChapter(index);
        // Advances the download service between checks of the adapter's downloaded flag.
        await(() -> { runServices(); return chapter(index).isDownloaded(); });
    }

    private void runServices() {
        service = BooksTestSupport.runServices(service);
    }

    private void runServicesFor(long millis) {
        // Unlike await(), runs for the full time whatever the state, which lets a test show that
        // something does not happen.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) { runServices(); sleep(); }
    }

    private AlertDialog latestDialog() {
        // Idles first, so a dialog posted to the main looper has been shown before it is fetched.
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void await(BooleanSupplier condition) {
        // Checks the condition after each main-looper idle, sleeping 20 ms between checks for up
        // to 20 s, then fails with "timed out"; the sleep lets background threads make progress.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) return;
            sleep();
        }
        throw new AssertionError("timed out");
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void sleep() {
        // An interrupt fails the test rather than being ignored.
        try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
    }
}
