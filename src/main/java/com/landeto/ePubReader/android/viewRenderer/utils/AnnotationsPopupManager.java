/*
 * Places and runs the floating menu that appears over a text selection in the book web view. The
 * menu offers highlight colours, note, placemark and read-aloud actions. The manager also reacts
 * to annotation events from the Otto bus. One shared instance is registered on the bus when it is
 * first fetched. setupAnnotationPopup must run before any launch, because it builds the popup
 * windows and stores the ActivityCallbacks that every later step relies on. Each launch converts
 * the selection rectangle from web coordinates to screen pixels, stores it with the selected
 * Annotation, computes the popup's X and Y and its arrow offset, and shows the popup; button
 * clicks then turn that stored annotation and window id into bus events or a note-editing
 * activity.
 */
package com.landeto.ePubReader.android.viewRenderer.utils;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.PopupWindow;

import com.example.readerlib.R;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.landeto.ePubReader.android.annotations.core.AnnotationsMigrationUtility;
import com.landeto.ePubReader.android.annotations.events.AnnotationsAccessStateDeterminedEvent;
import com.landeto.ePubReader.android.annotations.events.DisplayAnnotationEvent;
import com.landeto.ePubReader.android.annotations.events.HighlightColorSelectedEvent;
import com.landeto.ePubReader.android.annotations.viewControllers.NotesEditActivity;
import com.landeto.ePubReader.android.events.AnnotationsFailedEvent;
import com.landeto.ePubReader.android.events.DetachAnnotationsEvent;
import com.landeto.ePubReader.android.events.RemoveAnnotationsEvent;
import com.landeto.ePubReader.android.events.SaveAndGotoNoteEvent;
import com.landeto.ePubReader.android.events.UpdateJsSectionEvent;
import com.landeto.ePubReader.android.models.AnnotationItem;
import com.landeto.ePubReader.android.models.CoordLocate;
import com.landeto.ePubReader.android.models.gson.Annotation;
import com.landeto.ePubReader.android.models.gson.Location;
import com.landeto.ePubReader.android.models.gson.RequestProps;
import com.landeto.ePubReader.android.utils.BusProvider;
import com.squareup.otto.Subscribe;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AnnotationsPopupManager {
    private static final String TAG = AnnotationsPopupManager.class.getSimpleName();

    /**
     * Created and registered on the bus lazily by getInstance; destroyInstance unregisters and
     * clears it, so the next getInstance builds and registers a fresh one.
     */
    private static AnnotationsPopupManager instance;
    /**
     * EDGE_BUFFER is the pixel margin computePopupX keeps from the screen's left and right sides;
     * TOP_BUFFER is the gap computePopupY leaves between selection and popup, which is zero here.
     */
    private static final int EDGE_BUFFER = 100, TOP_BUFFER = 0;
    private PopupWindow annotationsPopup, debugPopup;
    /**
     * Checked by shouldShowPopup together with the global annotations switch and the search-result
     * flag.
     */
    private boolean isNewAnnotationsEnabled = true;
    /**
     * Becomes true once the user picks remove or detach in the failed-annotations alert, with
     * failedAnnotationsAlertsLastAction holding "remove" or "detach"; later failure events then
     * repeat that action without asking again.
     */
    private boolean isFailedAnnotationsAlertAcknowledged;
    private String failedAnnotationsAlertsLastAction;
    /**
     * Window id of the selection the popup was last shown for; set in launchAnnotationsPopup and
     * cleared by dismissPopup, so click handlers must read it before dismissing.
     */
    private String currentWindowId;

    private boolean isSearchResultSelected = false;

    /**
     * Selection last reported by the web view, replaced on each launch and by
     * UpdateJsSectionEvent; the popup buttons act on it.
     */
    private Annotation annotation;
    /**
     * Rectangle that computePopupX and computePopupY position the popup against.
     */
    private Location jsSelectionRectLocation;
    private ActivityCallbacks callbacks;
    private boolean shouldShowDebugPopup = false;

    private AnnotationsPopupManager() {
    }

    public static AnnotationsPopupManager getInstance() {
        if (instance == null) {
            instance = new AnnotationsPopupManager();
            BusProvider.register(instance);
        }
        return instance;
    }

    public static void destroyInstance() {
        if (instance != null) {
            BusProvider.unregister(instance);
        }
        instance = null;
    }

    public void setAnnotation(Annotation annotationData) {
        this.annotation = annotationData;
    }

    public boolean isNewAnnotationsEnabled() {
        return this.isNewAnnotationsEnabled;
    }

    public void setNewAnnotationsEnabled(boolean shouldEnable) {
        this.isNewAnnotationsEnabled = shouldEnable;
    }

    public boolean isSearchResultSelected() {
        return this.isSearchResultSelected;
    }

    public void setSearchResultSelected(boolean searchResultSelected) {
        this.isSearchResultSelected = searchResultSelected;
    }

    /**
     * True only when the popup is not already up, new annotations and annotations in general are
     * enabled, and no search result is selected; it reads annotationsPopup, so
     * setupAnnotationPopup must have run first.
     */
    public boolean shouldShowPopup() {
        return !this.annotationsPopup.isShowing() && isNewAnnotationsEnabled() &&
                AnnotationsMigrationUtility.isAnnotationsEnabled() && !isSearchResultSelected();
    }

    public void setJsSelectionRectLocation(Location jsSelectionRectLocation) {
        this.jsSelectionRectLocation = jsSelectionRectLocation;
    }

    /**
     * One listener per highlight colour: a click posts the colour request string with the current
     * annotation and window id, then dismisses, in that order because dismissPopup clears the
     * window id.
     */
    private class HighlightSelectedListener implements View.OnClickListener {
        String highlightColorRequest;

        HighlightSelectedListener(String colorRequest) {
            this.highlightColorRequest = colorRequest;
        }

        @Override
        public void onClick(View v) {
            BusProvider.post(new HighlightColorSelectedEvent(highlightColorRequest, annotation, getCurrentWindowId()));
            dismissPopup();
        }
    }

    /**
     * Host activity hooks for popup geometry, alerts, text-to-speech and accessibility; stored by
     * setupAnnotationPopup and called directly by the placement and event code afterward.
     */
    public interface ActivityCallbacks {
        float getPopupArrowWidth();

        float getPopUpCornerRadius();

        void showAlertDeleteBadAnnotations(DialogInterface.OnClickListener onClickListenerRemoveBadAnnotation, DialogInterface.OnClickListener onClickDetachAnnotation);

        void showAlertAnnotationsBlocked();

        void launchTTS(String text);

        View getContentView();

        int display_getBottomEdge();

        int display_getTopEdge();

        boolean isTalkbackOn();

        void webView_setImportantForAccessibility(int newMode);
    }

    /**
     * Builds the popup once per activity: wires every button, sizes the window to the layout's
     * measured size and prepares the debug overlay; must precede any launch or shouldShowPopup
     * call.
     */
    public void setupAnnotationPopup(final Activity activity, ActivityCallbacks callbacks) {
        this.callbacks = callbacks;

        LayoutInflater inflater = activity.getLayoutInflater();
        View annotationView = inflater.inflate(R.layout.annotations_pop_up_menu, null, false);

        // Measuring with unspecified specs gives the layout's natural size, which becomes the
        // popup's fixed width and height below and feeds the X and Y placement math.
        annotationView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

        ViewGroup highlightYellowView = (ViewGroup) annotationView.findViewById(R.id.highlight_yellow_option);
        ViewGroup highlightGreenView = (ViewGroup) annotationView.findViewById(R.id.highlight_green_option);
        ViewGroup highlightBlueView = (ViewGroup) annotationView.findViewById(R.id.highlight_blue_option);
        ViewGroup highlightPinkView = (ViewGroup) annotationView.findViewById(R.id.highlight_pink_option);
        ImageButton notes = (ImageButton) annotationView.findViewById(R.id.quick_action_notes);
        ImageButton placemark = (ImageButton) annotationView.findViewById(R.id.quick_action_placemark);
        ImageButton notesActive = (ImageButton) annotationView.findViewById(R.id.quick_action_notes_active);
        ImageButton placemarkActive = (ImageButton) annotationView.findViewById(R.id.quick_action_placemark_active);
        ImageButton reader = (ImageButton) annotationView.findViewById(R.id.quick_action_reader);
        ImageButton closeButton = (ImageButton) annotationView.findViewById(R.id.quick_action_close);

        // Both arrows are drawn in black; the top one gets direction true and the bottom one
        // false, and each launch shows just one of them.
        PopupMenuPoint pointBottom = (PopupMenuPoint) annotationView.findViewById(R.id.bottom_point);
        pointBottom.setColor(R.color.Black);
        pointBottom.setDirection(false);
        PopupMenuPoint pointTop = (PopupMenuPoint) annotationView.findViewById(R.id.top_point);
        pointTop.setColor(R.color.Black);
        pointTop.setDirection(true);

        highlightYellowView.setOnClickListener(new HighlightSelectedListener("yellow-highlight"));
        highlightGreenView.setOnClickListener(new HighlightSelectedListener("green-highlight"));
        highlightBlueView.setOnClickListener(new HighlightSelectedListener("blue-highlight"));
        highlightPinkView.setOnClickListener(new HighlightSelectedListener("pink-highlight"));

        // Shared by the plain and active note buttons; the note screen is launched before
        // dismissing so it still receives the current window id.
        View.OnClickListener onNoteClicked = new View.OnClickListener() {
            public void onClick(View v) {
                activity.onActionModeFinished(null);
                launchNoteCreation(activity);
                dismissPopup();
            }
        };

        // Posts a placemark display event for the current selection; same ordering as notes, since
        // dismissPopup nulls the window id.
        View.OnClickListener onPlacemarkClicked = new View.OnClickListener() {
            public void onClick(View v) {
                activity.onActionModeFinished(null);
                displayAnnotation(AnnotationItem.AnnotationType.PLACEMARK, null);
                dismissPopup();
            }
        };

        notes.setOnClickListener(onNoteClicked);
        notesActive.setOnClickListener(onNoteClicked);
        placemark.setOnClickListener(onPlacemarkClicked);
        placemarkActive.setOnClickListener(onPlacemarkClicked);

        // Dismisses first, then hands the selected text to the host's text-to-speech; only the
        // annotation is read here, not the window id.
        reader.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismissPopup();
                AnnotationsPopupManager.this.callbacks.launchTTS(annotation.getText());
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismissPopup();
            }
        });

        annotationsPopup = new PopupWindow(activity);
        annotationsPopup.setContentView(annotationView);
        // Window and content start focusable; launchAnnotationsPopup drops window focus for the
        // showing only when TalkBack is off.
        annotationsPopup.setFocusable(true);
        annotationsPopup.getContentView().setFocusable(true);
        annotationsPopup.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        annotationsPopup.setWidth(annotationView.getMeasuredWidth());
        annotationsPopup.setHeight(annotationView.getMeasuredHeight());
        annotationsPopup.getContentView().setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);

        // Debug overlay: a half-transparent dark blue frame that launchAnnotationsPopup sizes to
        // the selection rectangle when shouldShowDebugPopup is set.
        debugPopup = new PopupWindow(activity);
        FrameLayout layout = new FrameLayout(activity);
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        layout.setBackgroundColor(activity.getResources().getColor(R.color.ACS_DarkBlue));
        layout.setAlpha(0.5f);

        debugPopup.setContentView(layout);
    }

    private String getCurrentWindowId() {
        return currentWindowId;
    }

    /**
     * Reflowable books use the display density as the web-to-screen ratio, with scale 1, no window
     * id and no edge offsets.
     */
    public void launchAnnotationsPopupFromFlexibleLayoutBook(DisplayMetrics displayMetrics, RequestProps props) {
        launchAnnotationsPopup(displayMetrics, props, null, displayMetrics.density, 1.0f, null);
    }

    /**
     * Fixed-layout pages derive the ratio from inner width over default width, e.g. 1200 / 800 =
     * 1.5; launchAnnotationsPopup multiplies it by scaleFactor, so with scale 2 one web unit
     * becomes 3 pixels.
     */
    public void launchAnnotationsPopupFromFixedLayoutBook(DisplayMetrics displayMetrics, RequestProps props, String windowId, float innerWidth, float defaultWidth, float scaleFactor, Point zoomEdgeOffsets) {
        float devicePixelRatio = innerWidth / defaultWidth;
        launchAnnotationsPopup(displayMetrics, props, windowId, devicePixelRatio, scaleFactor, zoomEdgeOffsets);
    }

    /**
     * Returns without showing when the request has no location or computePopupY yields null;
     * otherwise the converted rectangle and selection are stored first, because the coordinate
     * helpers read those fields.
     */
    private void launchAnnotationsPopup(DisplayMetrics displayMetrics, RequestProps props, String windowId, float devicePixelRatio, float scaleFactor, Point zoomEdgeOffsets) {
        final int arrowOffsetY = 0;

        Location jsRectLocation = props.getLocation();

        if (jsRectLocation == null) {
            return;
        }

        Location selectionRectLocation = convertJSLocationToScreenLocation(jsRectLocation, devicePixelRatio * scaleFactor, zoomEdgeOffsets);

        this.jsSelectionRectLocation = selectionRectLocation;
        this.annotation = props.getSelection();
        CoordLocate xCoordLocate = computePopupX(displayMetrics);
        int gravity = 0;
        // computePopupX reports LEFT and computePopupY TOP, so the combined gravity makes
        // showAtLocation measure x and y from the window's top-left.
        gravity |= xCoordLocate.getGravity();

        CoordLocate yCoordLocate = computePopupY(displayMetrics);
        if (yCoordLocate == null) {
            return;
        }
        gravity |= yCoordLocate.getGravity();

        View annotationView = annotationsPopup.getContentView();
        PopupMenuPoint pointBottom = (PopupMenuPoint) annotationView.findViewById(R.id.bottom_point);
        // The Y offset is how far the above-position would cross the top edge; a positive value
        // means the popup sits below the selection, so the top arrow shows, otherwise the bottom
        // arrow. Both arrows move to the X arrow offset.
        pointBottom.setVisibility((yCoordLocate.getOffset()) > arrowOffsetY? View.GONE : View.VISIBLE);
        pointBottom.setX(xCoordLocate.getOffset());

        PopupMenuPoint pointTop = (PopupMenuPoint) annotationView.findViewById(R.id.top_point);
        pointTop.setVisibility( (yCoordLocate.getOffset()) > arrowOffsetY? View.VISIBLE : View.GONE);
        pointTop.setX(xCoordLocate.getOffset());

        View viewYellow = annotationView.findViewById(R.id.selected_yellow);
        View viewGreen = annotationView.findViewById(R.id.selected_green);
        View viewBlue = annotationView.findViewById(R.id.selected_blue);
        View viewPink = annotationView.findViewById(R.id.selected_pink);

        // All colour marks are reset first because the same view is reused across launches; then
        // only the mark for the current highlight colour is shown, and an unknown colour shows
        // none.
        viewYellow.setVisibility(View.GONE);
        viewGreen.setVisibility(View.GONE);
        viewBlue.setVisibility(View.GONE);
        viewPink.setVisibility(View.GONE);

        if (annotation != null) {
            if (annotation.getColor() != null && annotation.isHighlighted()) {
                final String color = annotation.getColor();

                switch (color) {
                    case "pink-highlight":
                        viewPink.setVisibility(View.VISIBLE);
                        break;
                    case "blue-highlight":
                        viewBlue.setVisibility(View.VISIBLE);
                        break;
                    case "green-highlight":
                        viewGreen.setVisibility(View.VISIBLE);
                        break;
                    case "yellow-highlight":
                        viewYellow.setVisibility(View.VISIBLE);
                        break;
                    default:
                        break;
                }
            }

            // Active note and placemark buttons replace the plain ones when the selection already
            // has a non-empty note or placemark; with a null annotation these buttons keep
            // whatever the previous launch set.
            ImageButton notes = (ImageButton) annotationView.findViewById(R.id.quick_action_notes);
            ImageButton notesActive = (ImageButton) annotationView.findViewById(R.id.quick_action_notes_active);
            if (TextUtils.isEmpty(annotation.getNote())) {
                notes.setVisibility(View.VISIBLE);
                notesActive.setVisibility(View.GONE);
            } else {
                notes.setVisibility(View.GONE);
                notesActive.setVisibility(View.VISIBLE);
            }

            ImageButton placemark = (ImageButton) annotationView.findViewById(R.id.quick_action_placemark);
            ImageButton placemarkActive = (ImageButton) annotationView.findViewById(R.id.quick_action_placemark_active);
            if (TextUtils.isEmpty(annotation.getPlacemark())) {
                placemark.setVisibility(View.VISIBLE);
                placemarkActive.setVisibility(View.GONE);
            } else {
                placemark.setVisibility(View.GONE);
                placemarkActive.setVisibility(View.VISIBLE);
            }
        }

        // Dismissing comes before storing the new window id because dismissPopup resets it to null
        // when the popup was showing.
        dismissPopup();

        this.currentWindowId = windowId;
        // With TalkBack on, the web view is marked not important for accessibility while the popup
        // is up; dismissPopup restores AUTO.
        callbacks.webView_setImportantForAccessibility(callbacks.isTalkbackOn() ?
                    View.IMPORTANT_FOR_ACCESSIBILITY_NO :
                    View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);

        // hide reader button and show close button while talkback is on
        ImageButton readerButton = ((ImageButton) annotationView.findViewById(R.id.quick_action_reader));
        readerButton.setVisibility(callbacks.isTalkbackOn() ? View.GONE : View.VISIBLE);
        ImageButton closeButton = ((ImageButton) annotationView.findViewById(R.id.quick_action_close));
        closeButton.setVisibility(callbacks.isTalkbackOn() ? View.VISIBLE : View.GONE);
        // popup is shown non-focusable while talkback is off
        if (!callbacks.isTalkbackOn()) {
            annotationsPopup.setFocusable(false);
        }

        annotationsPopup.showAtLocation(callbacks.getContentView(), gravity, xCoordLocate.getCoord(), yCoordLocate.getCoord());
        // setFocusable on a window that is already showing takes effect only at its next show or
        // update, so this restores focusability for later launches without giving focus to the
        // current one.
        annotationsPopup.setFocusable(true);

        // The overlay covers the converted selection rectangle, so the coordinate conversion can
        // be checked on screen.
        if (shouldShowDebugPopup) {
            debugPopup.setWidth((int) (selectionRectLocation.getRight() - selectionRectLocation.getLeft()));
            debugPopup.setHeight((int) (selectionRectLocation.getBottom() - selectionRectLocation.getTop()));
            debugPopup.showAtLocation(callbacks.getContentView(), Gravity.NO_GRAVITY, (int) selectionRectLocation.getLeft(), (int) selectionRectLocation.getTop());
        }
    }

    /**
     * Does nothing if the popup was never set up, was destroyed, or is not showing; otherwise
     * clears the window id and restores web view accessibility before dismissing both windows.
     */
    public void dismissPopup() {
        if (annotationsPopup != null && annotationsPopup.isShowing()) {
            this.currentWindowId = null;
            callbacks.webView_setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
            annotationsPopup.dismiss();
            debugPopup.dismiss();
        }
    }

    /**
     * After this, dismissPopup does nothing and anything reading annotationsPopup needs
     * setupAnnotationPopup again.
     */
    public void destroyPopup() {
        annotationsPopup = null;
    }

    public void setFailedAnnotationsAlertState(boolean state, String lastActionClicked) {
        isFailedAnnotationsAlertAcknowledged = state;
        failedAnnotationsAlertsLastAction = lastActionClicked;
    }

    /**
     * Shows the host's blocked-annotations alert only when access was denied; allowed access does
     * nothing here.
     */
    @Subscribe
    public void onAnnotationsAccessStateDeterminedEvent(AnnotationsAccessStateDeterminedEvent event) {
        if (!event.isAllowAccessToAnnotations()) {
            callbacks.showAlertAnnotationsBlocked();
        }
    }

    /**
     * The event props are a JSON array of failed annotation ids. Until the user has answered once,
     * each event opens the alert, whose buttons record the choice and then remove or detach these
     * ids; afterwards the recorded choice is applied directly, and any other value does nothing.
     * Parse and callback errors are only printed.
     */
    @Subscribe
    public void onAnnotationsFailedEvent(final AnnotationsFailedEvent event) {
        try {
            String params = event.getProps();
            Type listType = new TypeToken<ArrayList<String>>(){}.getType();
            final List<String> failedIDs = new Gson().fromJson(params, listType);

            if(!isFailedAnnotationsAlertAcknowledged) {

                DialogInterface.OnClickListener onClickListenerRemoveBadAnnotation = new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialogInterface, int i){
                        setFailedAnnotationsAlertState(true, "remove");
                        removeFailedAnnotations(failedIDs, event.getWindowId());
                    }
                };

                DialogInterface.OnClickListener onClickDetachAnnotation = new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialogInterface, int i){
                        setFailedAnnotationsAlertState(true, "detach");
                        detachAnnotations(failedIDs, event.getWindowId());
                    }
                };

                callbacks.showAlertDeleteBadAnnotations(onClickListenerRemoveBadAnnotation, onClickDetachAnnotation);
            } else {
                if(TextUtils.equals(failedAnnotationsAlertsLastAction, "remove")){
                    removeFailedAnnotations(failedIDs, event.getWindowId());
                } else if (TextUtils.equals(failedAnnotationsAlertsLastAction, "detach")){
                    detachAnnotations(failedIDs, event.getWindowId());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Subscribe
    public void onSaveAndGotoNoteEvent(SaveAndGotoNoteEvent event) {
        // Posts a note display event with the note text and the event's own window id rather than
        // currentWindowId.
        displayAnnotation(AnnotationItem.AnnotationType.NOTE, event.getNoteToSave(), event.getWindowId());
    }

    /**
     * Refreshes the stored selection and rectangle only when a selection is present; the location
     * is kept as delivered, without the screen conversion launchAnnotationsPopup applies.
     */
    @Subscribe
    public void onUpdateJsSelectionEvent(final UpdateJsSectionEvent event) {
        if((event.getRequestProps() != null && event.getRequestProps().getSelection() != null) ){
            this.annotation = event.getRequestProps().getSelection();
            this.jsSelectionRectLocation = event.getRequestProps().getLocation();
        }
    }

    /**
     * Posts a request to remove the given annotation ids in that window.
     */
    private void removeFailedAnnotations(List<String> failedIDs, String windowId) {
        RemoveAnnotationsEvent removeAnnotationsEvent = new RemoveAnnotationsEvent(windowId, failedIDs);
        BusProvider.post(removeAnnotationsEvent);
    }

    private void detachAnnotations(List<String> failedIDs, String windowId) {
        DetachAnnotationsEvent detachAnnotationsEvent = new DetachAnnotationsEvent(windowId, failedIDs);
        BusProvider.post(detachAnnotationsEvent);
    }

    private void displayAnnotation(AnnotationItem.AnnotationType annotationType, String noteToSave) {
        displayAnnotation(annotationType, noteToSave, getCurrentWindowId());
    }

    /**
     * Builds the payload: a placemark flag or the note text, plus the current selection under
     * "selection"; any other type sends only the selection.
     */
    private void displayAnnotation(AnnotationItem.AnnotationType annotationType, String noteToSave, String windowId) {
        HashMap<String, Object> displayData = new HashMap<>();

        if (annotationType == AnnotationItem.AnnotationType.PLACEMARK) {
            displayData.put("placemark", true);
        } else if (annotationType == AnnotationItem.AnnotationType.NOTE) {
            displayData.put("noteText", noteToSave);
        }

        displayData.put("selection", annotation);

        DisplayAnnotationEvent displayAnnotationEvent = new DisplayAnnotationEvent(windowId, displayData);
        BusProvider.post(displayAnnotationEvent);
    }

    /**
     * Opens the note editor with the existing note and the current window id as extras; annotation
     * must be set, since its note is read here.
     */
    private void launchNoteCreation(Activity activity) {
        Intent noteIntent = new Intent(activity, NotesEditActivity.class);
        noteIntent.putExtra("noteKey", annotation.getNote());
        noteIntent.putExtra("windowIdKey", getCurrentWindowId());
        activity.startActivity(noteIntent);
    }

    /**
     * Centres the popup on the selection, then clamps it. Example: screen 1080, popup 600,
     * selection 700 to 900 gives centre 800 and x 500; 500 + 600 exceeds 1080 - 200, so x drops by
     * 1100 - 980 to 380, leaving the right edge 100 px from the side.
     */
    private CoordLocate computePopupX(DisplayMetrics displayMetrics) {
        int popupWidth = annotationsPopup.getWidth();

        // don't mess with x if there's room on screen
        double selectionWidth = jsSelectionRectLocation.getRight() - jsSelectionRectLocation.getLeft();
        double selectionCenterX = jsSelectionRectLocation.getLeft() + selectionWidth / 2f;

        int newPopupX = (int) selectionCenterX - popupWidth/2;
        final int screenWidth = displayMetrics.widthPixels;

        if (newPopupX + popupWidth > screenWidth - 2 * EDGE_BUFFER) {
            newPopupX -= (newPopupX + popupWidth - (screenWidth - EDGE_BUFFER));
        } else if (newPopupX < EDGE_BUFFER) {
            newPopupX = EDGE_BUFFER;
        }

        float pointWidth = callbacks.getPopupArrowWidth();
        float cornerRadius = callbacks.getPopUpCornerRadius();

        // The arrow offset aims the arrow's centre at the selection centre, clamped between the
        // corner radius and the width minus arrow and radius. Continuing the example with arrow 40
        // and radius 10: 700 - 380 + 100 - 20 = 400, within 10 to 550.
        float maxArrowOffset = popupWidth - pointWidth - callbacks.getPopUpCornerRadius();
        final double xOffset = jsSelectionRectLocation.getLeft() - newPopupX + selectionWidth / 2f - pointWidth / 2f;
        int arrowOffset = (int)Math.min(Math.max((int)xOffset, cornerRadius), maxArrowOffset);

        return new CoordLocate(newPopupX, Gravity.LEFT, arrowOffset);
    }

    /**
     * Prefers placing the popup above the selection and returns null when there is no content
     * view. The returned offset is delta, how far the above-position crosses the top edge, which
     * launchAnnotationsPopup uses to pick the arrow.
     */
    private CoordLocate computePopupY(DisplayMetrics displayMetrics) {
        int y = (int) jsSelectionRectLocation.getTop();
        if (callbacks.getContentView() == null) {
            return null;
        }

        y -= annotationsPopup.getHeight() + TOP_BUFFER;

        int topBufferLimit = callbacks.display_getTopEdge();
        int bottomBufferLimit = callbacks.display_getBottomEdge();

        // check if annotation intersects with top bound
        int delta = topBufferLimit - y;

        // Not enough room above, so the popup goes just below the selection, never above the top
        // edge. Example: top edge 150, selection top 300, popup height 200 gives y 100 and delta
        // 50, so y becomes the selection bottom.
        if (delta > 0) {
            y = (int) jsSelectionRectLocation.getBottom();
            y += TOP_BUFFER;
            if (y < topBufferLimit) {
                    y = topBufferLimit;
            }
            // If the below-position would pass the bottom edge, y is set to the selection bottom
            // plus twice the popup height.
            if (y + annotationsPopup.getHeight() > bottomBufferLimit) {
                y = (int) jsSelectionRectLocation.getBottom() + 2 * annotationsPopup.getHeight();
            }
        } else if (y + annotationsPopup.getHeight() > bottomBufferLimit) {
            y = bottomBufferLimit - annotationsPopup.getHeight();
        }
        return new CoordLocate(y, Gravity.TOP, delta);
    }

    /**
     * Scales web coordinates by the ratio and moves them into screen space: top adds the content
     * view's on-screen Y and subtracts the Y edge offset, while left only subtracts the X offset.
     * Example: ratio 2, web top 50 and height 20, view at screen Y 100, no offsets gives top 200
     * and bottom 240.
     */
    private Location convertJSLocationToScreenLocation(Location location, float devicePixelRatio, Point edgeOffsets) {
        int xPadding = edgeOffsets != null? edgeOffsets.x: 0;
        int yPadding = edgeOffsets != null? edgeOffsets.y: 0;

        int[] webviewScreenLocation = new int[2];
        callbacks.getContentView().getLocationOnScreen(webviewScreenLocation);
        int mWebViewYOffset = webviewScreenLocation[1];
        Location screenLocation = new Location();

        screenLocation.setTop(location.getTop() * devicePixelRatio + mWebViewYOffset - yPadding);
        screenLocation.setBottom(screenLocation.getTop() + (location.getBottom() - location.getTop()) * devicePixelRatio);
        screenLocation.setLeft(location.getLeft() * devicePixelRatio - xPadding);
        screenLocation.setRight(screenLocation.getLeft() + (location.getRight() - location.getLeft()) * devicePixelRatio);

        return screenLocation;
    }
}
