/*
 * Opens a two-chapter book against the local database server, seeds three annotations under spine
 * keys c1s1 and c2s2, and drives AnnotationsListActivity and the v2-stable migrator against them.
 * Before each test, setUp registers an Otto subscriber, runs the migration check and waits for its
 * access-state event, so accessStates.get(0) holds that answer. Tests read the server through its
 * REST paths to confirm what the app wrote. tearDown unregisters the subscriber, destroys any
 * opened list and resets the AnnotationsDataMgr singleton.
 */
package com.landeto.ePubReader.android.annotations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.readerlib.R;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;
import com.landeto.ePubReader.android.annotations.core.AnnotationsMigrationUtility;
import com.landeto.ePubReader.android.annotations.core.AnnotationsMigratorToV2Stable;
import com.landeto.ePubReader.android.annotations.dataMgr.AnnotationsDataMgr;
import com.landeto.ePubReader.android.annotations.dataMgr.DataManagersType;
import com.landeto.ePubReader.android.annotations.events.AnnotationsAccessStateDeterminedEvent;
import com.landeto.ePubReader.android.annotations.viewControllers.AnnotationsListActivity;
import com.landeto.ePubReader.android.firebase.LocalFirebaseServer;
import com.landeto.ePubReader.android.internal.ReaderPreferencesMgr;
import com.landeto.ePubReader.android.models.AnnotationItem;
import com.landeto.ePubReader.android.models.Book;
import com.landeto.ePubReader.android.models.FirebaseContextV2;
import com.landeto.ePubReader.android.models.FirebaseContextV2Stable;
import com.landeto.ePubReader.android.utils.BusProvider;
import com.landeto.ePubReader.android.viewRenderer.swipeView.SwipeRevealLayout;
import com.squareup.otto.Subscribe;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The annotations list of an open book, its PDF export, and the move of old annotations to the v2-stable bucket. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AnnotationsInBookTest {

    /**
     * Seed data: two highlights in c1s1, the second carrying a note, and one highlight in c2s2
     * with placemark text. a3's cfi lacks the [c2s2] step that the migration test expects to be
     * added, while a2 already carries [c1s1].
     */
    private static final String ANNOTATIONS = "{"
            + "\"c1s1\":{\"a1\":{\"color\":\"yellow-highlight\",\"highlight\":true,\"text\":\"Granite\",\"cfi\":\"/6/2!/4/2:0\",\"createdDate\":1,\"modifiedDate\":1700000000000},"
            + "\"a2\":{\"color\":\"pink-highlight\",\"highlight\":true,\"text\":\"is hard\",\"note\":\"Igneous rock\",\"cfi\":\"/6/2[c1s1]!/4/2:8\",\"createdDate\":2,\"modifiedDate\":1700000000000}},"
            + "\"c2s2\":{\"a3\":{\"color\":\"blue-highlight\",\"highlight\":true,\"text\":\"Rivers\",\"placemarkText\":\"Rivers flow.\",\"cfi\":\"/6/8!/4/2:0\",\"createdDate\":3,\"modifiedDate\":1700000000000}}}";

    /**
     * Filled by the bus subscriber below, with one entry per AnnotationsAccessStateDeterminedEvent
     * in order of arrival.
     */
    private final List<Boolean> accessStates = new ArrayList<>();
    private final Object subscriber = new Object() {
        @Subscribe public void onAccessState(AnnotationsAccessStateDeterminedEvent event) { accessStates.add(event.isAllowAccessToAnnotations()); }
    };
    private Book book;
    private String annotationsPath;
    private ActivityController<AnnotationsListActivity> list;

    @Before
    public void setUp() throws Exception {
        // openBook starts the server if needed and launches the reader, so the book's
        // FirebaseContext already points at the loopback database.
        book = LocalFirebaseServer.openBook(RuntimeEnvironment.getApplication());
        annotationsPath = LocalFirebaseServer.path(book.getFirebaseContext().getAnnotationsURLString());
        // The PUT replaces whatever an earlier test left at this path.
        LocalFirebaseServer.put(annotationsPath, ANNOTATIONS);
        BusProvider.register(subscriber);
        // The reader decides at start whether annotations may be used (no migration pending here).
        new AnnotationsMigrationUtility().determineAnnotationsMigrationFlagOnV2Bucket();
        // Waiting for the event makes the access decision arrive before any list is opened.
        LocalFirebaseServer.await(() -> !accessStates.isEmpty());
        ReaderPreferencesMgr.getInstance().setCurrentDataMngrType(DataManagersType.FIREBASE);
    }

    @After
    public void tearDown() {
        BusProvider.unregister(subscriber);
        if (list != null) {
            // The controller is taken through pause, stop and destroy in lifecycle order.
            list.pause().stop().destroy();
        }
        AnnotationsDataMgr.destroyInstance();
    }

    /**
     * Opens the list for one annotation type through the intent extra the activity reads. It maps
     * the type to its RecyclerView id, and any type other than highlight or note uses the
     * placemarks view. It then waits until the adapter reports the expected row count and that
     * many rows are laid out, because the data arrives asynchronously.
     */
    private RecyclerView openList(AnnotationItem.AnnotationType type, int rows) throws Exception {
        list = Robolectric.buildActivity(AnnotationsListActivity.class, new Intent(RuntimeEnvironment.getApplication(), AnnotationsListActivity.class)
                .putExtra(AnnotationsListActivity.BundleArgs.ANNOTATION_FRAG_TYPE_KEY, type.name())).setup().visible();
        int id = type == AnnotationItem.AnnotationType.HIGHLIGHT ? R.id.highlights : type == AnnotationItem.AnnotationType.NOTE ? R.id.notes : R.id.palcemarks;
        RecyclerView view = list.get().findViewById(id);
        LocalFirebaseServer.await(() -> view.getAdapter() != null && view.getAdapter().getItemCount() == rows && view.getChildCount() == rows);
        return view;
    }

    private static String text(View row, int id) {
        // Returns null when the view is not shown. This is how a row in the same chapter as the
        // row above it hides its chapter header.
        return row.findViewById(id).isShown() ? ((TextView) row.findViewById(id)).getText().toString() : null;
    }

    private static void swipeLeft(View swipeLayout) {
        long t = SystemClock.uptimeMillis();
        // The gesture starts 10 px in from the right edge at mid-height. For a layout 500 px wide
        // it starts at x=490 and ends at x=90.
        float y = swipeLayout.getHeight() / 2f, right = swipeLayout.getWidth() - 10;
        // The swipe is a press, two moves of 100 and 400 px to the left over 100 ms, then a
        // release. The test relies on this to open the SwipeRevealLayout.
        swipeLayout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, right, y, 0));
        swipeLayout.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, right - 100, y, 0));
        swipeLayout.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, right - 400, y, 0));
        swipeLayout.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, right - 400, y, 0));
    }

    @Test
    public void highlightsAreListedByChapterAndSwipeDeleted() throws Exception {
        // Three highlight rows are expected: a1 and a2 from chapter 1, and a3 from chapter 2.
        RecyclerView highlights = openList(AnnotationItem.AnnotationType.HIGHLIGHT, 3);
        assertEquals(true, accessStates.get(0));
        assertEquals("Chapter 1", text(highlights.getChildAt(0), R.id.chapterNameView));
        // The second row shares chapter 1 with the first, so its header is hidden.
        assertEquals(null, text(highlights.getChildAt(1), R.id.chapterNameView));
        assertEquals("Chapter 2", text(highlights.getChildAt(2), R.id.chapterNameView));
        assertTrue(text(highlights.getChildAt(1), R.id.textView).endsWith("is hard"));

        // A highlight alone goes from the database; one that carries a note keeps the note.
        SwipeRevealLayout first = highlights.getChildAt(0).findViewById(R.id.swipe_layout);
        swipeLeft(first);
        assertTrue(first.isOpened());
        highlights.getChildAt(0).findViewById(R.id.delete_layout).performClick();
        swipeLeft(highlights.getChildAt(1).findViewById(R.id.swipe_layout));
        highlights.getChildAt(1).findViewById(R.id.delete_layout).performClick();
        // The checks compare the server's JSON as strings: a deleted node reads back as null, and
        // a cleared flag reads back as false.
        LocalFirebaseServer.await(() -> LocalFirebaseServer.get(annotationsPath + "/c1s1/a1").equals("null")
                && LocalFirebaseServer.get(annotationsPath + "/c1s1/a2/highlight").equals("false"));
        // JSON strings come back with their quotes.
        assertEquals("\"Igneous rock\"", LocalFirebaseServer.get(annotationsPath + "/c1s1/a2/note"));
        // Once the list refreshes from the database, only a3 is still a highlight.
        LocalFirebaseServer.await(() -> highlights.getAdapter().getItemCount() == 1);
    }

    @Test
    public void notesListIsExportedAsPdf() throws Exception {
        // Only a2 carries a note, so the notes list has one row.
        openList(AnnotationItem.AnnotationType.NOTE, 1);
        Application app = RuntimeEnvironment.getApplication();
        // Clearing the queue makes the next started activity the chooser that the share menu item
        // opens.
        shadowOf(app).clearNextStartedActivities();
        shadowOf(list.get()).clickMenuItem(R.id.action_share);
        LocalFirebaseServer.await(() -> shadowOf(app).peekNextStartedActivity() != null);

        // The chooser carries the actual share intent in EXTRA_INTENT.
        Intent share = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", share.getType());
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.landeto.cedmobile.ePubReader.android.utils.GenericFileProvider", uri.getAuthority());
        // The PDF is read from the annotations folder in the cache, named by the last segment of
        // the provider URI.
        PdfReader pdf = new PdfReader(new File(app.getCacheDir(), "annotations/" + uri.getLastPathSegment()).getPath());
        String page = PdfTextExtractor.getTextFromPage(pdf, 1);
        // Page 1 must hold the section title, the chapter, the highlighted text, the note, the
        // footer with the user id and a page number.
        assertTrue(page, page.contains("Notes") && page.contains("Chapter 1") && page.contains("is hard") && page.contains("Igneous rock")
                && page.contains("Printed by u1") && page.contains("page 1"));
    }

    @Test
    public void oldAnnotationsMoveToTheStableBucket() throws Exception {
        // The stable bucket's path comes from FirebaseContextV2Stable, built over the same LTI
        // context and v2 book identifier.
        String stablePath = LocalFirebaseServer.path(new FirebaseContextV2Stable(book.getLtiContext(), book.getBookIdentifierV2()).getAnnotationsURLString());
        new AnnotationsMigratorToV2Stable(book.getLtiContext(), book).performMigrations();
        // After migration, the old path holds only the flag that names the v2-stable bucket.
        LocalFirebaseServer.await(() -> LocalFirebaseServer.get(annotationsPath).equals("{\"annotation_migrated_flag\":\"v2-stable\"}"));

        // a3's cfi gains the [c2s2] step from its spine key, while a2 already had [c1s1] and keeps
        // it unchanged.
        LocalFirebaseServer.await(() -> LocalFirebaseServer.get(stablePath + "/c2s2/a3/cfi").equals("\"/6/8[c2s2]!/4/2:0\""));
        assertEquals("\"/6/2[c1s1]!/4/2:8\"", LocalFirebaseServer.get(stablePath + "/c1s1/a2/cfi"));
        // The next start finds the migration in the preferences.
        accessStates.clear();
        new AnnotationsMigrationUtility().determineAnnotationsMigrationFlagOnV2Bucket();
        assertEquals(true, accessStates.get(0));
        // The preference key is the v2 book identifier followed by the user id u1.
        assertTrue(ReaderPreferencesMgr.getInstance().hasMigratedBookToV2Stable(book.getBookIdentifierV2() + "u1"));
    }
}
