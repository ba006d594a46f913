/*
 * Builds and holds the two bus listeners that tie one JS window to Firebase: one for a page's
 * annotations and one for widget state. getInstance derives a window id and a CFI reference from a
 * spine item. It builds a FirebaseHandler for each Firebase location, both sharing that window id,
 * and wraps each handler in its listener. Neither handler starts listening here, and
 * stopListeningForFirebaseEvents stops both.
 */
package com.landeto.ePubReader.android.firebase;

import android.text.TextUtils;
import android.util.Log;

import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;
import com.google.gson.Gson;
import com.landeto.ePubReader.android.models.FirebaseContext;
import com.landeto.ePubReader.android.pageSpread.models.PageSpreadSpineItemPortrait;
import com.landeto.ePubReader.android.pageSpread.presenter.PageSpreadPresenter;
import com.landeto.ePubReader.android.viewRenderer.utils.JavaScriptExecutor;

/**
 * Container class that allows managing Firebase services to be decoupled from the read view.
 */
public class FirebaseListenerContainer {
    private static final String TAG = FirebaseListenerContainer.class.getSimpleName();

    private final FirebaseAnnotationBusEventListener annotationListener;
    private final FirebaseWidgetBusEventListener widgetListener;

    private FirebaseListenerContainer(FirebaseAnnotationBusEventListener annotationListener, FirebaseWidgetBusEventListener widgetListener) {
        this.annotationListener = annotationListener;
        this.widgetListener = widgetListener;
    }

    /**
     * Constructs a FirebaseListenerContainer for use with the provided firebaseContext.
     */
    public static FirebaseListenerContainer getInstance(final PageSpreadSpineItemPortrait spineItem,
                                                        final FirebaseContext firebaseContext,
                                                        ValueEventListener annotationValueListener,
                                                        final JavaScriptExecutor javaScriptExecutor) {
        // The spine item's primary CFI chooses which page's annotations are tracked. Its id
        // becomes the window id that isEventForMe compares against incoming events.
        long cfiRef = spineItem.getPrimaryCFI().getCfiRef();
        String windowId = PageSpreadPresenter.idFromSpineItem(spineItem);
        return getInstance(cfiRef, windowId, firebaseContext, annotationValueListener, javaScriptExecutor);
    }

    /**
     * @param windowId the JS window Id this Firebase controls data for
     * @param firebaseContext the context of this FirebaseListeners business
     * @return the FirebaseListenerContainer built for this business.
     */
    public static FirebaseListenerContainer getInstance(long cfiRef,
                                                        final String windowId,
                                                        final FirebaseContext firebaseContext,
                                                        final ValueEventListener annotationValueListener,
                                                        final JavaScriptExecutor javaScriptExecutor) {
         // The annotation reference may be null (see buildAnnotationFirebase), in which case
         // FirebaseHandler's start and stop calls do nothing.
         FirebaseHandler annotationFirebaseHandler = new FirebaseHandler(buildAnnotationFirebase(cfiRef, firebaseContext), annotationValueListener, windowId);

         // Widget changes are pushed into the same window. Each snapshot value is serialized by
         // Gson and pasted in as the argument, so a value {"w1":{"x":1}} becomes
         // window.WidgetStateModule.restoreWidgetData({"w1":{"x":1}}).
         FirebaseHandler widgetFirebaseHandler = new FirebaseHandler(buildWidgetFirebase(firebaseContext), new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if (snapshot != null) {
                    Gson gson = new Gson();
                    String json = gson.toJson(snapshot.getValue());
                    javaScriptExecutor.executeJS("window.WidgetStateModule.restoreWidgetData(" + json + ")", windowId);
                }
            }

            // Cancellation is ignored, and nothing is sent to JS.
            @Override public void onCancelled(FirebaseError firebaseError) {
            }
         }, windowId);

        FirebaseAnnotationBusEventListener annotationListener = new FirebaseAnnotationBusEventListener(
                annotationFirebaseHandler, javaScriptExecutor);
        FirebaseWidgetBusEventListener widgetListener = new FirebaseWidgetBusEventListener(widgetFirebaseHandler, javaScriptExecutor);

        return new FirebaseListenerContainer(annotationListener, widgetListener);
     }


    public FirebaseAnnotationBusEventListener getAnnotationListener() {
        return annotationListener;
    }

    public FirebaseWidgetBusEventListener getWidgetListener(){
        return widgetListener;
    }

    /**
     * Only the listeners are detached; the handlers and references stay in place. A later
     * startListening on either handler therefore attaches its listener again, because the
     * isListening flag was reset.
     */
    public void stopListeningForFirebaseEvents() {
        annotationListener.getFirebaseHandler().stopListening();
        widgetListener.getFirebaseHandler().stopListening();
    }

    /**
     * Builds the Firebase reference to the annotations of the page at the given location
     */
    private static Firebase buildAnnotationFirebase(long cfiRef, FirebaseContext context) {
        // A CFI reference of zero yields no reference at all rather than a URL for location zero.
        if (cfiRef == 0){
            return null;
        }

        String annotationsRef = context.getAnnotationsPageURLStringForLocation(cfiRef);

        // An empty or null URL also yields a null reference, logged as an error, instead of a
        // Firebase built on it.
        if(TextUtils.isEmpty(annotationsRef)) {
            Log.e(TAG, "For some reason Firebase URL was not set");
            return null;
        }

        return new Firebase(annotationsRef);
    }

    /**
     * Uses the same empty-URL guard as the annotation reference but has no location check, because
     * the context supplies a single widget URL with no location argument.
     */
    private static Firebase buildWidgetFirebase(FirebaseContext context){

        String widgetRef = context.getWidgetDataURLString();
        if(TextUtils.isEmpty(widgetRef)){
            Log.e(TAG, "For some reason Firebase URL was not set");
            return null;
        }

        return new Firebase(widgetRef);
    }
}
