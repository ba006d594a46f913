/*
 * Exercises the path from the page UI to the realtime database without a WebView. Scripts the app
 * would run in the page are captured into js, and the page's replies are posted through
 * AndroidJSIntfImpl.postMessage. setUp builds a FirebaseContextV2 for user 42 on the local server,
 * a FirebaseHandler on the chapter1 node and a FirebaseAnnotationBusEventListener registered on
 * the bus, then sets up the popup manager on a bare activity. Each test acts through the popup,
 * the note editor or the widget bridge, checks the captured script, and then confirms the saved
 * JSON over REST.
 */
package com.landeto.ePubReader.android.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.example.readerlib.R;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;
import com.google.gson.Gson;
import com.landeto.ePubReader.android.annotations.viewControllers.NotesEditActivity;
import com.landeto.ePubReader.android.internal.AndroidJSIntfImpl;
import com.landeto.ePubReader.android.internal.ReaderCore;
import com.landeto.ePubReader.android.models.FirebaseContextV2;
import com.landeto.ePubReader.android.models.gson.RequestProps;
import com.landeto.ePubReader.android.utils.BusProvider;
import com.landeto.ePubReader.android.viewRenderer.utils.AnnotationsPopupManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Highlights and notes made on a page: the popup and the note editor hand the choice to the page
 * script, and what the page saves reaches the realtime database.
 */
@RunWith(RobolectricTestRunner.class)
public class AnnotationsOnPageTest {

    /**
     * Holds every script the listeners would evaluate in the page, in order, so js.get(0) is the
     * first one produced in a test.
     */
    private final List<String> js = new ArrayList<>();
    private FirebaseAnnotationBusEventListener listener;
    private String pagePath;
    private String widgetsPath;
    private FirebaseContextV2 context;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        String base = LocalFirebaseServer.start();
        ReaderCore.getInstance().setApplicationContext(RuntimeEnvironment.getApplication());
        final HashMap<String, String> params = new HashMap<>();
        params.put("firebaseBaseUrl", base);
        params.put("user_id", "42");
        params.put("roles", "student");
        // The params lambda stands in for the LTI context. Its role, user id and base URL
        // determine the annotation and widget URLs.
        context = new FirebaseContextV2(() -> params, "book1");
        String annotationsUrl = context.getAnnotationsURLString();
        // Cutting base.length()+1 characters removes the base URL and the slash after it, leaving
        // the database path that the REST helpers take.
        pagePath = annotationsUrl.substring(base.length() + 1) + "/chapter1";
        widgetsPath = context.getWidgetDataURLString().substring(base.length() + 1);
        // The handler's value listener ignores changes, so the tests check the server directly
        // instead.
        FirebaseHandler handler = new FirebaseHandler(new Firebase(annotationsUrl + "/chapter1"), new ValueEventListener() {
            @Override public void onDataChange(DataSnapshot snapshot) { }
            @Override public void onCancelled(FirebaseError error) { }
        }, null);
        // The script-runner lambda records each script instead of evaluating it.
        listener = new FirebaseAnnotationBusEventListener(handler, (script, windowId) -> js.add(script));
        BusProvider.register(listener.getEventSubscriber());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The popup manager gets the activity and the callbacks below before any popup is
        // launched.
        AnnotationsPopupManager.getInstance().setupAnnotationPopup(activity, callbacks());
    }

    @After
    public void tearDown() {
        BusProvider.unregister(listener.getEventSubscriber());
        AnnotationsPopupManager.destroyInstance();
    }

    /** The page script answers a context-menu choice by saving the page's annotations. */
    private void pageSaves(String annotationsJson) throws Exception {
        // The message names the module and carries JSON with action saveAnnotations and the page's
        // full annotation map as content. Idling the main looper runs whatever the bridge posted
        // there.
        new AndroidJSIntfImpl(activity).postMessage("annotationModule", "{\"action\":\"saveAnnotations\",\"content\":" + annotationsJson + "}");
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static final String SELECTION = "{\"text\":\"Some words\",\"cfi\":\"/6/4!/4/2:0\"}";

    @Test
    public void highlightChosenInThePopupIsSavedToTheDatabase() throws Exception {
        // The location is the selection's rectangle. A top of 300 lies well inside the display
        // edges of 0 and 2000 given by the callbacks.
        RequestProps props = new Gson().fromJson("{\"selection\":" + SELECTION + ",\"location\":{\"top\":300,\"bottom\":320,\"left\":10,\"right\":200}}", RequestProps.class);
        AnnotationsPopupManager.getInstance().launchAnnotationsPopupFromFlexibleLayoutBook(activity.getResources().getDisplayMetrics(), props);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.highlight_green_option).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Choosing a colour dismisses the context menu through the page script, passing the chosen
        // colour name.
        assertTrue(js.get(0), js.get(0).startsWith("window.AnnotationModule.contextMenuDismissed(") && js.get(0).contains("\"color\":\"green-highlight\""));
        new AndroidJSIntfImpl(activity).postMessage("annotationModule", "{\"action\":\"getNewFirebaseID\",\"asyncReturnId\":\"r1\"}");
        shadowOf(Looper.getMainLooper()).idle();
        // The reply resolves asyncReturn r1 with a new key: a '-' followed by 19 word characters
        // or dashes, 20 characters in all.
        assertTrue(js.get(1), js.get(1).matches("asyncReturn\\.response\\(\"r1\", ?\"-[\\w-]{19}\"\\);?"));
        pageSaves("{\"ann1\":{\"color\":\"green-highlight\",\"highlight\":true,\"text\":\"Some words\",\"cfi\":\"/6/4!/4/2:0\"}}");
        LocalFirebaseServer.await(() -> LocalFirebaseServer.get(pagePath + "/ann1/color").equals("\"green-highlight\""));

        // Removing it on the page saves the page without it.
        pageSaves("{}");
        // Saving an empty map for the page clears the chapter1 node, which then reads back as
        // null.
        LocalFirebaseServer.await(() -> LocalFirebaseServer.get(pagePath).equals("null"));
    }

    @Test
    public void noteWrittenInTheEditorIsSavedAndEdited() throws Exception {
        // An annotation is set on the popup manager before the editor opens.
        AnnotationsPopupManager.getInstance().setAnnotation(new Gson().fromJson(SELECTION, com.landeto.ePubReader.android.models.gson.Annotation.class));
        NotesEditActivity editor = Robolectric.buildActivity(NotesEditActivity.class, new Intent()
                .putExtra(NotesEditActivity.NOTE_KEY, "First thought")).setup().get();
        EditText text = editor.findViewById(R.id.notes_edit_view);
        assertEquals("First thought", text.getText().toString());
        text.setText("Second thought");
        // The save button sits on the action bar's custom view, not in an options menu.
        editor.getSupportActionBar().getCustomView().findViewById(R.id.save_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Saving finishes the editor and sends the edited text to the page as noteText.
        assertTrue(editor.isFinishing());
        assertTrue(js.get(0), js.get(0).contains("\"noteText\":\"Second thought\""));
        // The page then saves a note-only annotation, with highlight set to false.
        pageSaves("{\"ann2\":{\"highlight\":false,\"note\":\"Second thought\",\"text\":\"Some words\"}}");
        LocalFirebaseServer.await(() -> LocalFirebaseServer.get(pagePath + "/ann2/note").equals("\"Second thought\""));
    }

    @Test
    public void noteIsCutAt3500CharactersAndDeleteSendsAnEmptyNote() {
        NotesEditActivity editor = Robolectric.buildActivity(NotesEditActivity.class, new Intent()
                .putExtra(NotesEditActivity.NOTE_KEY, "")).setup().get();
        EditText text = editor.findViewById(R.id.notes_edit_view);
        // A new char array is filled with NUL characters, and replace turns all 3600 of them into
        // 'a'.
        text.setText(new String(new char[3600]).replace('\0', 'a'));
        // The field keeps only the first 3500 characters, and the counter shows the characters
        // used over the maximum.
        assertEquals(3500, text.getText().length());
        assertEquals("3500/3500", ((TextView) editor.findViewById(R.id.char_count_text_view)).getText().toString());

        editor.getSupportActionBar().getCustomView().findViewById(R.id.delete_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Delete sends an empty noteText to the page script.
        assertTrue(js.get(0), js.get(0).contains("\"noteText\":\"\""));
    }

    @Test
    public void widgetStateIsSavedAndRestoredIntoThePage() throws Exception {
        // Builds a listener container for window 0 with this context. Its widget listener is
        // registered on the bus before any widget message is posted.
        FirebaseListenerContainer container = FirebaseListenerContainer.getInstance(0L, null, context, null, (script, windowId) -> js.add(script));
        BusProvider.register(container.getWidgetListener().getEventSubscriber());
        try {
            AndroidJSIntfImpl bridge = new AndroidJSIntfImpl(activity);
            // saveWidgetData stores the data under the widget id, so quiz1's answer lands at
            // widgetsPath/quiz1/answer.
            bridge.postMessage("widgetStateModule", "{\"action\":\"saveWidgetData\",\"widgetID\":\"quiz1\",\"data\":{\"answer\":\"b\"}}");
            shadowOf(Looper.getMainLooper()).idle();
            LocalFirebaseServer.await(() -> LocalFirebaseServer.get(widgetsPath + "/quiz1/answer").equals("\"b\""));

            // The initialized message is answered with a restoreWidgetData script that carries the
            // saved widget map.
            bridge.postMessage("widgetStateModule", "{\"action\":\"initialized\"}");
            LocalFirebaseServer.await(() -> js.contains("window.WidgetStateModule.restoreWidgetData({\"quiz1\":{\"answer\":\"b\"}})"));
        } finally {
            BusProvider.unregister(container.getWidgetListener().getEventSubscriber());
            // Unregistering and stopping run in finally, so a failed assertion still removes the
            // listener from the bus and stops the container.
            container.stopListeningForFirebaseEvents();
        }
    }

    /**
     * The callbacks give fixed geometry and no-op hooks: a 16 px arrow, a 6 px corner radius, a
     * display spanning 0 to 2000, and the activity's decor view as the content view.
     */
    private AnnotationsPopupManager.ActivityCallbacks callbacks() {
        return new AnnotationsPopupManager.ActivityCallbacks() {
            @Override public float getPopupArrowWidth() { return 16; }
            @Override public float getPopUpCornerRadius() { return 6; }
            @Override public void showAlertDeleteBadAnnotations(DialogInterface.OnClickListener remove, DialogInterface.OnClickListener detach) { }
            @Override public void showAlertAnnotationsBlocked() { }
            @Override public void launchTTS(String text) { }
            @Override public View getContentView() { return activity.getWindow().getDecorView(); }
            @Override public int display_getBottomEdge() { return 2000; }
            @Override public int display_getTopEdge() { return 0; }
            @Override public boolean isTalkbackOn() { return false; }
            @Override public void webView_setImportantForAccessibility(int newMode) { }
        };
    }
}
