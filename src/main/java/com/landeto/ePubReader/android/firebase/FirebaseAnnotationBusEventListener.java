package com.landeto.ePubReader.android.firebase;

import android.util.Log;

import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.utilities.PushIdGenerator;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.landeto.ePubReader.android.annotations.core.AnnotationsMigrationUtility;
import com.landeto.ePubReader.android.annotations.events.DisplayAnnotationEvent;
import com.landeto.ePubReader.android.annotations.events.HighlightColorSelectedEvent;
import com.landeto.ePubReader.android.events.DetachAnnotationsEvent;
import com.landeto.ePubReader.android.events.GetNewFireBaseIDReqEvent;
import com.landeto.ePubReader.android.events.LoadFirebaseAnnotationsEvent;
import com.landeto.ePubReader.android.events.RemoveAnnotationsEvent;
import com.landeto.ePubReader.android.events.SaveAnnotationsEvent;
import com.landeto.ePubReader.android.utils.BusProvider;
import com.landeto.ePubReader.android.utils.JSUtils;
import com.landeto.ePubReader.android.viewRenderer.utils.JavaScriptExecutor;
import com.squareup.otto.Subscribe;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * This class services Firebase related annotation events that get published to the Otto bus
 */
public class FirebaseAnnotationBusEventListener extends FirebaseBusEventListener {
    private static final String TAG = "FirebaseAnnotationLstnr";

    private final EventSubscriber eventSubscriber = new EventSubscriber();

    private static final ExecutorService saveExecutor = Executors.newSingleThreadExecutor();

    public FirebaseAnnotationBusEventListener(FirebaseHandler firebaseHandler, JavaScriptExecutor javaScriptExecutor) {
        super(firebaseHandler, javaScriptExecutor);
    }

    public EventSubscriber getEventSubscriber(){
        return eventSubscriber;
    }

    /**
     * Unregisters the outer listener, not the EventSubscriber that was registered with the bus, so
     * the subscriptions stay active after this runs.
     */
    private void clearFirebaseAnnotations() {
        if(firebaseHandler != null) {
            firebaseHandler.stopListening();
            BusProvider.unregister(this);
        }
    }

    public class EventSubscriber {
        private EventSubscriber() {}

        /**
         * Hook where annotations saves happen to Firebase
         */
        @Subscribe public void onSaveAnnotationsEvent(SaveAnnotationsEvent saveAnnotationsEvent) {
            if(firebaseHandler != null && isEventForMe(saveAnnotationsEvent)) {
                final String listJson = saveAnnotationsEvent.getProps();
                // Parsing and the Firebase write run in order on a single background thread so the bus
                // thread is not blocked; failures are only printed, never reported back to JS.
                saveExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Gson gson = new Gson();
                            // The whole props JSON replaces the page node through setValue, so
                            // annotations absent from this payload are deleted remotely.
                            Map<String, Object> annotation = gson.fromJson(listJson, new TypeToken<HashMap<String, Object>>() {}.getType());
                            firebaseHandler.getFirebaseRef().setValue(annotation, new Firebase.CompletionListener() {
                                @Override
                                public void onComplete(FirebaseError firebaseError, Firebase firebase) {
                                    if (firebaseError != null) {
                                        firebaseError.toException().printStackTrace();
                                    }
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }

        /**
         * Hook where new Firebase annotation is requested by the ePub JS and restful return is passed to JS.
         */
        @Subscribe public void onGetNewFirebaseIDReq(GetNewFireBaseIDReqEvent reqEvent) {
            if(firebaseHandler != null) {
                if(isEventForMe(reqEvent)) {
                    // The push id is built locally from the repo's estimated server time, so no
                    // network round trip is needed and ids sort by creation time.
                    String firebaseID = PushIdGenerator.generatePushChildName(firebaseHandler.getFirebaseRef().getRepo().getServerTime());
                    // The id is passed back under the caller's asyncReturnID so the JS side can
                    // resolve the matching pending request.
                    String jsString = JSUtils.buildJSCall("asyncReturn.response", reqEvent.getAsyncReturnID(), firebaseID);
                    javaScriptExecutor.executeJS(jsString, firebaseHandler.getWindowId());
                }
            } else {
                // Without a handler the JS request is never answered; only a log line is written.
                Log.e(TAG, "Could not create the annotation due to a lacking firebase reference");
            }
        }

        /**
         * Hook where annotations load events occur. We stop any current listening and, if annotations
         * are enabled, start listening to the Firebase annotations again.
         */
        @Subscribe public void onLoadFirebaseAnnotationsEvent(LoadFirebaseAnnotationsEvent event) {
            if(firebaseHandler != null && isEventForMe(event)) {
                // Stopping first keeps startListening from skipping, since it does nothing while
                // already listening.
                clearFirebaseAnnotations();
                if(AnnotationsMigrationUtility.isAnnotationsEnabled()) {
                    firebaseHandler.startListening();
                }
            }
        }

        /**
         * Hook where detach annotation events come in. We make a Firebase call detaching them
         */
        @Subscribe public void onDetachAnnotationsEvent(DetachAnnotationsEvent event){
            if(firebaseHandler != null && isEventForMe(event)) {
                for(String annotationId : event.getAnnotationIds()){
                    // Marks each annotation as detached by writing a child flag instead of
                    // deleting it; an empty id list makes no calls.
                    firebaseHandler.getFirebaseRef().child(annotationId + "/detached").setValue(true);
                }
            }

        }

        /**
         * Hook where remove annotation events come in. We make a Firebase call removing them
         */
        @Subscribe public void onRemoveAnnotationsEvent(RemoveAnnotationsEvent event){
            if(firebaseHandler != null && isEventForMe(event)) {
                for(String id : event.getAnnotationIds()){
                    firebaseHandler.getFirebaseRef().child(id).removeValue();
                }
            }
        }

        /**
         * Hook where highlight colors are selected by the user
         */
        @Subscribe public void onHighlightColorSelectedEvent(HighlightColorSelectedEvent event) {
            if(firebaseHandler != null && isEventForMe(event)) {
                HashMap<String, Object> parameters = new HashMap<>();
                parameters.put("color", event.getColorName());
                parameters.put("highlight", true);
                parameters.put("selection", event.getAnnotation());

                // A highlight colour pick is reported to JS as a dismissed context menu carrying
                // the colour and selection.
                String jsString = JSUtils.buildJSCall("window.AnnotationModule.contextMenuDismissed", new JSONObject(parameters));
                javaScriptExecutor.executeJS(jsString, event.getWindowId());
            }
        }

        /**
         * Hook where annotations are displayed
         */
        @Subscribe
        public void onDisplayAnnotationEvent(DisplayAnnotationEvent event) {
            if(firebaseHandler != null && isEventForMe(event)) {
                // Uses the window id of the event, which isEventForMe already matched to the
                // handler's.
                String jsString = JSUtils.buildJSCall("window.AnnotationModule.contextMenuDismissed", new JSONObject(event.getResponseProps()));
                javaScriptExecutor.executeJS(jsString, event.getWindowId());
            }
        }
    }
}
