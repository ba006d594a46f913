/*
 * Exercises ResourceDirectoryActivity end to end against a StubServer shared by the class. Each
 * test opens a library through open(), which builds the activity and waits for the progress view
 * to hide. The test then drives tabs, rows, search views and dialogs through the helpers. The
 * helpers find views by their visible text, idle the main looper between steps and poll with
 * waitFor where results arrive later, so assertions see settled UI. Tests cover browsing and
 * backing out, searching and filtering, media, document and native-app resources, the media
 * broadcast, a refused session and a library the user cannot reach.
 */
package com.landeto.cedmobile.view.activity.resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.landeto.cedmobile.StandIns;
import com.landeto.cedmobile.R;
import com.landeto.cedmobile.controller.io.net.iatlas.sync.iAtlasRestAdapter;
import com.landeto.cedmobile.view.activity.html5bookreader.MobileBookConstants;
import com.landeto.downloaderlibrary.models.FileAction;
import com.landeto.downloaderlibrary.services.DownloadService;
import com.landeto.cedmobile.model.ottoEvents.ResourceResultEvent;
import com.landeto.mobileiatlasvos.service.iatlas.AssetVO;
import com.landeto.mobileiatlasvos.service.iatlas.LibraryVO;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import stubs.server.StubServer;

/**
 * The resource library screen against the stand-in server, run as the book detail screen starts it.
 * Downloads reach the server's HTTPS listener through the JVM's own TLS, which cannot start with
 * Robolectric's Conscrypt provider put first.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ResourceDirectoryActivityTest {

    /**
     * Started once for the class; its client SSL context also becomes the default for every
     * HttpsURLConnection.
     */
    private static StubServer server;
    /**
     * Robolectric's application, used to send broadcasts and to read the services and activities
     * started through it.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by open() and read by every helper that touches views, so a test must call open() before
     * those helpers.
     */
    private ResourceDirectoryActivity activity;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StandIns.startOwn();
        // Downloads go over HTTPS to the server's listener, so the JVM-wide default socket factory
        // is set before any test opens a connection.
        HttpsURLConnection.setDefaultSSLSocketFactory(server.clientSslContext().getSocketFactory());
    }

    @AfterClass
    public static void stopServer() {
        StandIns.stop(server);
    }

    @Before
    public void signIn() throws Exception {
        // Runs before each test, so every test starts signed in as student1; the no-access test
        // signs in again as teacher1 on top of this.
        StandIns.signIn(server, "student1", "student1pass");
        // Registers the pdf and png mappings so extension lookups through MimeTypeMap return these
        // types inside the test.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("png", "image/png");
    }

    @Test
    public void browsesNestedLibrariesAndBacksOut() {
        open("L100");
        // L100 shows two tabs: index 0 browses the library and index 1 is the search tab that the
        // search tests select.
        assertEquals(2, ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabCount());
        assertNotNull(row(0, "Worksheets"));
        click(0, "Activities");
        assertTitle("Activities");
        click(0, "Unit 1");
        assertTitle("Unit 1");
        assertNotNull(row(0, "Rock Collection Photo"));
        // Each back press pops one nested library level, from Unit 1 to Activities to the top
        // library; the third press finishes the activity.
        activity.onBackPressed();
        assertTitle("Activities");
        activity.onBackPressed();
        assertTitle("Earth Science Resources");
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aLibraryWithNothingShowsTheEmptyMessage() {
        // The test relies on the server holding nothing for L999, so loading it ends in the
        // empty-library dialog.
        open("L999");
        assertDialog("There are no resources in this library.");
    }

    @Test
    public void aShortSearchAlertsAndASearchListsTheMatches() {
        open("L100");
        ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabAt(1).select();
        idle();
        // The submitted "wo" has two characters, one short of the three the alert below asks for.
        search().setQuery("wo", true);
        idle();
        assertDialog("Please enter at least 3 characters to search.");
        search().setQuery("worksheet", true);
        // Search results come back later, so the test polls for the first expected row before
        // checking the second.
        waitFor(() -> row(1, "Water Cycle Worksheet") != null);
        assertNotNull(row(1, "Rock Cycle Worksheet"));
    }

    @Test
    public void theFilterKeepsMatchingResources() {
        open("L100");
        click(0, "Worksheets");
        // the header's "see all" opens the category as a plain, filterable list
        fragmentView(0).findViewById(R.id.see_all_link).performClick();
        idle();
        // The query is set without submitting, yet the rows still filter, so filtering follows the
        // typed text itself.
        search().setQuery("water", false);
        idle();
        assertNotNull(row(0, "Water Cycle Worksheet"));
        // The non-matching row counts as absent because find only matches views that are shown.
        assertEquals(null, row(0, "Rock Cycle Worksheet"));
        search().setQuery("zzz", false);
        idle();
        // With "zzz" nothing matches, and the fragment shows its no-data text instead.
        assertEquals(View.VISIBLE, fragmentView(0).findViewById(R.id.text_view_no_data).getVisibility());
    }

    @Test
    public void aMediaResourceOpensTheMediaScreen() {
        open("L100");
        click(0, "Activities");
        click(0, "Unit 1");
        click(0, "Rock Collection Photo");
        // The activity's shadow records the started intent, which names ResourceMediaActivityJ and
        // carries the AssetVO as a serializable extra.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ResourceMediaActivityJ.class.getName(), started.getComponent().getClassName());
        assertEquals("R121", ((AssetVO) started.getSerializableExtra("AssetVO")).getAssetID());
    }

    @Test
    public void aDocumentDownloadsAndOpensWithActionView() {
        open("L100");
        click(0, "Worksheets");
        click(0, "Rock Cycle Worksheet");
        // The click only asks for DownloadService. Robolectric records service starts without
        // running them, so the test builds the service from that intent and calls startCommand
        // itself.
        waitFor(() -> startedDownload() != null);
        Robolectric.buildService(DownloadService.class, startedDownload()).create().startCommand(0, 1);
        // The ACTION_VIEW start is read from the application's shadow, not the activity's, and is
        // polled because it follows the download.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("content", view.getData().getScheme());
        // The file is handed over as a content URI under the app's file provider authority. Its
        // type is checked only for the application/ prefix that the pdf mapping in signIn gives.
        assertEquals("com.landeto.cedmobile.controller.util.GenericFileProvider", view.getData().getAuthority());
        assertTrue(view.getType(), view.getType().startsWith("application/"));
    }

    @Test
    public void aNativeAppIsOfferedForInstallThenLaunchedWithAToken() {
        open("L100");
        ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabAt(1).select();
        idle();
        search().setQuery("mapper", true);
        waitFor(() -> row(1, "Rock Mapper App") != null);
        click(1, "Rock Mapper App");
        // Before the target package is known to the package manager, clicking the app row offers
        // an install. The positive button then starts an intent whose data is the store page for
        // that package.
        assertDialog("This resource opens in another app. Install it now?");
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("https://play.google.com/store/apps/details?id=com.example.stubmapper",
                shadowOf(activity).getNextStartedActivity().getDataString());

        // Registering an activity with a MAIN and LAUNCHER filter makes the package resolvable as
        // launchable. The second click therefore launches it instead of offering the install.
        ComponentName mapper = new ComponentName("com.example.stubmapper", "com.example.stubmapper.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(mapper);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(mapper, launcher);
        click(1, "Rock Mapper App");
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        String launched = shadowOf(activity).getNextStartedActivity().getDataString();
        // The launch URI must carry resource R131, the package name and an authToken of exactly 32
        // lowercase hex digits.
        assertTrue(launched, launched.matches("stubmapper://open\\?resource=R131&package=com\\.example\\.stubmapper&authToken=[0-9a-f]{32}"));
    }

    @Test
    public void theMediaBroadcastDownloadsOrOpensTheAssetItNames() {
        // No activity is opened in this test; the broadcast goes out from the application with a
        // type and a media path naming the asset.
        app.sendBroadcast(new Intent(MobileBookConstants.ACTION_OPEN_MEDIA).putExtra("TYPE", "image").putExtra("PATH", "media/R121"));
        // An image path leads to a download whose FileAction, read from the service's file-action
        // extra, names R121 from the path.
        waitFor(() -> startedDownload() != null);
        assertEquals("R121", ((FileAction) startedDownload().getParcelableExtra("com.landeto.downloaderlibrary.services.extra.FILE_ACTION")).getIdentifier());
        // A pdf path for R101 instead starts ResourceMediaActivityJ with that asset, seen on the
        // application's shadow.
        app.sendBroadcast(new Intent(MobileBookConstants.ACTION_OPEN_MEDIA).putExtra("TYPE", "pdf").putExtra("PATH", "media/R101"));
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent media = shadowOf(app).getNextStartedActivity();
        assertEquals(ResourceMediaActivityJ.class.getName(), media.getComponent().getClassName());
        assertEquals("R101", ((AssetVO) media.getSerializableExtra("AssetVO")).getAssetID());
    }

    @Test
    public void aRefusedSessionAsksToSignInAgain() {
        // Replacing the consumer's token and secret before open() makes the library request be
        // refused, which leads to the sign-in dialog.
        iAtlasRestAdapter.getOAuthConsumer().setTokenWithSecret("expired", "expired");
        open("L100");
        assertDialog("Sign-in needed");
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_NEUTRAL).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aLibraryOfAnotherCourseShowsTheNoAccessAlert() throws Exception {
        // Signs in again as teacher1, over the student1 sign-in done before each test; the test
        // relies on L300 being outside what that user may open.
        StandIns.signIn(server, "teacher1", "teacher1pass");
        open("L300");
        assertDialog("This resource is not available to you.");
    }

    @Test
    public void aResultHasDataWithSubLibrariesOrSupportedAssets() {
        // A result with a null library has neither sub-libraries nor assets.
        assertFalse(ResourceDirectoryActivity.hasResourcesOrAssets(new ResourceResultEvent(null)));
        LibraryVO library = new LibraryVO();
        AssetVO flash = new AssetVO();
        flash.setAssetType("VID");
        flash.setAssetFileExt("swf");
        library.setLibraryResources(new ArrayList<>(Arrays.asList(flash)));
        // A library whose only asset is an swf video still counts as empty, so that asset type is
        // not treated as supported.
        assertFalse(ResourceDirectoryActivity.hasResourcesOrAssets(new ResourceResultEvent(library)));
        library.setLibraryLibraries(new ArrayList<>(Arrays.asList(new LibraryVO())));
        // Adding any sub-library, even an empty LibraryVO, is enough for the result to count.
        assertTrue(ResourceDirectoryActivity.hasResourcesOrAssets(new ResourceResultEvent(library)));
    }

    // ------------------------------------------------------------------ helpers

    private void open(String libraryId) {
        // The same id goes in both the resource id and the book library id extras, so the opened
        // library is also given as the book's library.
        Intent intent = new Intent(app, ResourceDirectoryActivity.class)
                .putExtra(ResourceDirectoryActivity.EXTRA_RESOURCE_ID, libraryId)
                .putExtra(ResourceDirectoryActivity.EXTRA_BOOK_ID, "B100")
                .putExtra(ResourceDirectoryActivity.EXTRA_BOOK_LIBRARY_ID, libraryId)
                .putExtra(ResourceDirectoryActivity.EXTRA_BOOK_CONTENT_AREA, "CONNECTED");
        ActivityController<ResourceDirectoryActivity> controller = Robolectric.buildActivity(ResourceDirectoryActivity.class, intent);
        // setup() carries the activity through to a resumed, visible state; the wait then lasts
        // until the first load hides the progress view.
        activity = controller.setup().get();
        waitFor(() -> activity.findViewById(R.id.progressView).getVisibility() != View.VISIBLE);
    }

    /** The download service start that the app asked for, or null. */
    private Intent startedDownload() {
        // Only peeks, so the intent stays queued and later calls in the same test see it again.
        Intent started = shadowOf(app).peekNextStartedService();
        return started != null && started.getComponent().getClassName().equals(DownloadService.class.getName()) ? started : null;
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void waitFor(BooleanSupplier condition) {
        // Gives the condition 15 seconds, idling the main looper and sleeping 20 ms between checks
        // so that work finishing on other threads can post its results.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            idle();
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    private void assertTitle(String title) {
        idle();
        // Idles first so a title set by the last click or back press has been applied to the
        // toolbar.
        assertEquals(title, ((androidx.appcompat.widget.Toolbar) activity.findViewById(R.id.tool_bar)).getTitle().toString());
    }

    private void assertDialog(String text) {
        // Waits until the latest dialog is showing and holds a shown TextView with exactly this
        // text. A dialog with other text keeps the wait going until it times out.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text) != null);
    }

    private View fragmentView(int tab) {
        // Uses tab as an index into the fragment manager's list, so it assumes the fragments are
        // listed in tab order.
        return activity.getSupportFragmentManager().getFragments().get(tab).getView();
    }

    private SearchView search() {
        // Reads the search view of whichever tab the ViewPager shows at that moment, so a tab
        // change must be idled before this is called.
        return fragmentView(activity.<androidx.viewpager.widget.ViewPager>findViewById(R.id.view_pager).getCurrentItem())
                .findViewById(R.id.search_view);
    }

    /** The list row (a RecyclerView's child) that shows the text, or null. */
    private View row(int tab, String text) {
        idle();
        View v = find(fragmentView(tab).findViewById(R.id.list), text);
        while (v != null && !(v.getParent() instanceof RecyclerView)) v = (View) v.getParent();
        return v;
    }

    private void click(int tab, String text) {
        View row = row(tab, text);
        // Fails with the text as its message when no row shows it.
        assertNotNull(text, row);
        row.performClick();
        idle();
        // A click may start a load, so the helper returns only after the progress view is hidden
        // again.
        waitFor(() -> activity.findViewById(R.id.progressView).getVisibility() != View.VISIBLE);
    }

    private static View find(View v, String text) {
        // Matches only views that are shown and whose whole text equals the string. The search is
        // depth-first and returns the first hit.
        if (v instanceof TextView && v.isShown() && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
