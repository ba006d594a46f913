/*
 * Abstract Robolectric base that opens the reader through the app's own launch chain. A bare host
 * activity calls SdkLauncherActivity.launch, each started intent is captured and used to build the
 * next activity, and the resulting RendererActivity controller is kept in the renderer field. That
 * field is read by tearDown, the instance openTocEntry and readerFragment, so openReader must run
 * first in a test. The static helpers do the same work on any RendererActivity. fetch and search
 * let tests check what the reader serves and finds.
 */
package com.landeto.ePubReader.android.viewRenderer.viewController;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.ExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;

import com.landeto.ePubReader.android.base.BaseSDKFragment;
import com.prinoLix.MHEEPubReaderFragment;
import com.landeto.ePubReader.android.internal.ReaderPreferencesMgr;
import com.landeto.ePubReader.android.launcher.SdkLauncherActivity;
import com.landeto.ePubReader.android.models.Book;
import com.landeto.ePubReader.android.search.viewControllers.SearchActivity;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

/** Opens the reader the way the app does; the reader's test classes share it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public abstract class ReaderScreenTestCase {

    /**
     * Gives each test a fresh directory that is deleted afterwards; subclasses write their
     * chapters and books into it.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Null until openReader runs. tearDown skips it while null, but the instance helpers
     * dereference it.
     */
    protected ActivityController<RendererActivity> renderer;

    /** ReaderCore puts SpongyCastle first among the JVM's providers; later test classes expect the platform's. */
    @AfterClass
    public static void removeReaderSecurityProvider() {
        // Security.removeProvider returns silently when no provider by that name is installed, so
        // this is harmless in classes that never opened the reader.
        java.security.Security.removeProvider("SC");
    }

    @After
    public void tearDown() {
        if (renderer != null) {
            // Walks the renderer through the remaining lifecycle in Android's order, so no reader
            // activity outlives its test.
            renderer.pause().stop().destroy();
        }
    }

    /** Opens the reader the way the app's book detail does, and returns the page the reader shows. */
    protected WebView openReader(Book book) {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // The preferences manager is given the application context before any reader activity is
        // built. The font-size test reads the zoom back from it.
        ReaderPreferencesMgr.getInstance().setmContext(host.getApplicationContext());
        // Under Robolectric, starting an activity only records the intent. Each hop is therefore
        // read back and built by hand.
        SdkLauncherActivity.launch(host, book, "");

        // getNextStartedActivity removes the intent from the recorded queue, so each hop is read
        // exactly once.
        Intent toLauncher = shadowOf(host).getNextStartedActivity();
        assertEquals(SdkLauncherActivity.class.getName(), toLauncher.getComponent().getClassName());
        // setup() runs create, start and resume. During these, the launcher starts the renderer,
        // whose intent is read next.
        SdkLauncherActivity launcher = Robolectric.buildActivity(SdkLauncherActivity.class, toLauncher).setup().get();
        Intent toRenderer = shadowOf(launcher).getNextStartedActivity();
        assertEquals(RendererActivity.class.getName(), toRenderer.getComponent().getClassName());

        renderer = Robolectric.buildActivity(RendererActivity.class, toRenderer).setup();
        // Runs the tasks posted during startup, so the page view and TOC drawer are in place
        // before the lookup.
        shadowOf(Looper.getMainLooper()).idle();
        return renderer.get().findViewById(com.example.readerlib.R.id.epubview);
    }

    /** Taps an entry of a chapter's table of contents in the TOC drawer. */
    protected void openTocEntry(int chapter, int entry) {
        openTocEntry(renderer.get(), chapter, entry);
    }

    /** Taps an entry of a chapter's table of contents in the given reader's TOC drawer. */
    public static void openTocEntry(RendererActivity reader, int chapter, int entry) {
        ExpandableListView toc = reader.findViewById(com.example.readerlib.R.id.top_level_toc_list);
        ExpandableListAdapter adapter = toc.getExpandableListAdapter();
        // Builds the chapter's group row and discards it, as the drawer would before showing that
        // chapter's entries. A null convertView makes the adapter inflate new views.
        adapter.getGroupView(chapter, true, null, toc);
        // performClick fires the entry view's own click listener directly, without a list-level
        // child-click callback.
        adapter.getChildView(chapter, entry, false, null, toc).performClick();
        // Lets the navigation posted by the tap finish, so the page's last loaded URL reflects the
        // chosen entry.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static String fetch(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = c.getInputStream()) {
            // The \A delimiter matches only at the start of input, so next() returns the whole
            // body as one token; an empty body makes next() throw.
            return new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next();
        }
    }

    /** The reader's search screen once the term has been searched. */
    protected static ActivityController<SearchActivity> search(String term) {
        // Built without an intent. The tests call this after openReader and a TOC tap, so the
        // search runs against the book already open.
        ActivityController<SearchActivity> search = Robolectric.buildActivity(SearchActivity.class).setup();
        EditText query = search.get().findViewById(com.example.readerlib.R.id.search_query);
        query.setText(term);
        // Simulates the keyboard's search key by firing the editor action listener. No looper idle
        // follows, so callers read the results as the listener leaves them.
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        return search;
    }

    protected MHEEPubReaderFragment readerFragment() {
        return readerFragment(renderer.get());
    }

    public static MHEEPubReaderFragment readerFragment(RendererActivity reader) {
        // The fragment is looked up by the tag BaseSDKFragment derives from the class; the lookup
        // gives null if no fragment carries that tag.
        return (MHEEPubReaderFragment) reader.getSupportFragmentManager()
                .findFragmentByTag(BaseSDKFragment.getFragmentTag(MHEEPubReaderFragment.class));
    }
}
