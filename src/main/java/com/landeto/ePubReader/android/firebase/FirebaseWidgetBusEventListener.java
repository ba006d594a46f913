/*
 * Serves widget-state bus events for one JS window: loading, resending and saving widget data
 * through a FirebaseHandler's reference. Resend and save requests arrive as JSON props, which are
 * parsed with Gson on a new thread. A save writes data under the widget's id, and a resend reads
 * the data once and hands it back to JS. When the listener has no handler,
 * connectToFirebaseWidgets creates one with a null window id once annotation access is allowed. A
 * later load event then starts that handler's listener.
 */
package com.landeto.ePubReader.android.firebase;

import android.text.TextUtils;
import android.util.Log;

import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.landeto.ePubReader.android.annotations.events.AnnotationsAccessStateDeterminedEvent;
import com.landeto.ePubReader.android.events.LoadFirebaseWidgetEvent;
import com.landeto.ePubReader.android.events.ResendWidgetDataEvent;
import com.landeto.ePubReader.android.events.SaveWidgetDataEvent;
import com.landeto.ePubReader.android.internal.EpubNavigationHelper;
import com.landeto.ePubReader.android.internal.ReaderCore;
import com.landeto.ePubReader.android.models.FirebaseContext;
import com.landeto.ePubReader.android.utils.JSUtils;
import com.landeto.ePubReader.android.viewRenderer.utils.JavaScriptExecutor;
import com.squareup.otto.Subscribe;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class services Firebase related widget data events that get published to the Otto bus
 */
public class FirebaseWidgetBusEventListener extends FirebaseBusEventListener {

    private static final String TAG = "FirebaseWdgtBsEvntLstnr";
    /**
     * EventSubscriber is the object registered on the bus. As an inner class, its handlers read
     * this listener's handler and executor fields.
     */
    private EventSubscriber eventSubscriber = new EventSubscriber();


    public FirebaseWidgetBusEventListener(FirebaseHandler firebaseHandler, JavaScriptExecutor javaScriptExecutor){
        super(firebaseHandler, javaScriptExecutor);
    }

    public EventSubscriber getEventSubscriber(){
        return eventSubscriber;
    }

    /**
     * Gson turns null data into the text "null", which JSONObject cannot parse as an object, so it
     * is replaced by "{}". For example, a widget with no stored value gets resendWidgetData("w1",
     * {}) instead of a JSONException. A non-object value still fails to parse and is only printed.
     */
    private void resendWidgetDataEvent(String widgetID, Object data){
        Gson gson = new Gson();
        JSONObject jsonObject = new JSONObject();
        String json = gson.toJson(data);
        if(TextUtils.equals(json, "null")){
            json  = jsonObject.toString();
        }

        try{
            javaScriptExecutor.executeJS(JSUtils.buildJSCall("window.WidgetStateModule.resendWidgetData", widgetID, new JSONObject(json)), firebaseHandler.getWindowId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Since Firebase for widgets is handled differently from annotations, this method is used to actually initiate its events.
     */
    private void connectToFirebaseWidgets(){
        // Does nothing when a handler already exists. A handler passed to the constructor is
        // therefore never replaced, and repeated access events build at most one handler.
        if(firebaseHandler != null){
            return;
        }

        FirebaseContext context = ReaderCore.getInstance().getBook().getFirebaseContext();

        // No handler is built while the current location is zero, and a later access event can try
        // again.
        if(EpubNavigationHelper.getInstance().getCurrentCfiRef() == 0L){
            return;
        }

        String widgetRef = context.getWidgetDataURLString();
        Firebase firebaseRef = new Firebase(widgetRef);
        ValueEventListener updateListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if (snapshot != null) {
                    Gson gson = new Gson();
                    String json = gson.toJson(snapshot.getValue());
                    try {
                        // Unlike the container's widget listener, this one wraps the value in a
                        // JSONObject. A snapshot whose value is not a JSON object, including a
                        // null value, throws and is only printed.
                        javaScriptExecutor.executeJS(JSUtils.buildJSCall("window.WidgetStateModule.restoreWidgetData", new JSONObject(json)), firebaseHandler.getWindowId());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {
                Log.d(TAG, "onCancelled: " + firebaseError.getMessage());
            }
        };

        // With a null window id, isEventForMe matches only events whose window id is also null.
        firebaseHandler = new FirebaseHandler(firebaseRef, updateListener, null);
    }

    public class EventSubscriber {
        private EventSubscriber() {}

        /**
         * Hook for event emitted when the annotations enabled/disabled status is determined
         */
        @Subscribe public void onAnnotationsAccessStateDeterminedEvent(AnnotationsAccessStateDeterminedEvent accessStateDeterminedEvent) {
            // When access is denied, any existing handler is left untouched and no new one is
            // built.
            if(accessStateDeterminedEvent.isAllowAccessToAnnotations()) {
                connectToFirebaseWidgets();
            }
        }

        /**
         * Hook where the page's widget module asks for its stored state: the handler starts
         * listening, and its listener restores the widget data into the window on each change.
         */
        @Subscribe public void onLoadFirebaseWidgetEvent(LoadFirebaseWidgetEvent event) {
            // This is the only hook here that does not check isEventForMe. startListening attaches
            // the update listener, whose first callback delivers the stored data, and repeated
            // load events are ignored by the handler's isListening guard.
            if(firebaseHandler != null) {
                firebaseHandler.startListening();
            }
        }

        /**
         * Hook where widget load events occur. We gather Firebase widget data from the server and we pass it to JS
         */
        @Subscribe public void onResendWidgetDataEvent(ResendWidgetDataEvent event) {
            if(firebaseHandler != null && isEventForMe(event)) {
                final String props = event.getProps();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Gson gson = new Gson();
                            // Props must decode to an object. A missing widgetID gives a null id
                            // that is passed on as is, while a non-string widgetID throws a
                            // ClassCastException, which is caught and printed below.
                            Map<String, Object> requestBody = gson.fromJson(props, new TypeToken<HashMap<String, Object>>() {}.getType());
                            if(requestBody != null) {
                                final String widgetID = (String) requestBody.get("widgetID");
                                ValueEventListener updateListener = new ValueEventListener() {
                                        @Override
                                        public void onDataChange(DataSnapshot snapshot) {
                                            if (snapshot != null) {
                                                resendWidgetDataEvent(widgetID, snapshot.getValue());
                                            }
                                        }

                                        @Override
                                        public void onCancelled(FirebaseError firebaseError) {
                                            Log.d(TAG, "onCancelled: " + firebaseError.getMessage());
                                        }
                                    };
                                // This is a single-value read, so the data reaches JS once per
                                // request through resendWidgetDataEvent rather than on every later
                                // change.
                                firebaseHandler.getFirebaseRef().addListenerForSingleValueEvent(updateListener);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
        }

        /**
         * Hook where widget save events occur. We save Firebase widget data to the server.
         */
        @Subscribe public void onSaveWidgetDataEvent(SaveWidgetDataEvent event) {
            if(firebaseHandler != null && isEventForMe(event)) {
                final String props = event.getProps();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Gson gson = new Gson();
                            // Parsed the same way as in a resend. The value under "data" replaces
                            // whatever is stored at the child named by widgetID, and a missing
                            // data field writes null, which Firebase treats as deleting that
                            // child.
                            Map<String, Object> requestBody = gson.fromJson(props, new TypeToken<HashMap<String, Object>>() {}.getType());
                            if(requestBody != null) {
                                String widgetID = (String) requestBody.get("widgetID");
                                Object data = requestBody.get("data");
                                firebaseHandler.getFirebaseRef().child(widgetID).setValue(data);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
        }
    }
}
