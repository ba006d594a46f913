package com.landeto.ePubReader.android.firebase;

import com.landeto.ePubReader.android.events.JavascriptWindowEvent;
import com.landeto.ePubReader.android.viewRenderer.utils.JavaScriptExecutor;

/**
 * Base class for those that want Firebase Bus Events.
 */
public abstract class FirebaseBusEventListener {
    /**
     * Package-private and not final: FirebaseWidgetBusEventListener assigns it later when it
     * starts out null.
     */
    FirebaseHandler firebaseHandler;
    JavaScriptExecutor javaScriptExecutor;

    /**
     * Subclass will need some basic Firebase info when passed into the super
     */
    FirebaseBusEventListener(FirebaseHandler firebaseHandler, JavaScriptExecutor javaScriptExecutor){
        this.firebaseHandler = firebaseHandler;
        this.javaScriptExecutor = javaScriptExecutor;
    }

    public FirebaseHandler getFirebaseHandler(){
        return this.firebaseHandler;
    }

    /**
     * Method that should determine if a given event is meant for a Firebase connection managed by this instance of a listener
     */
    public boolean isEventForMe(JavascriptWindowEvent jsWindowEvent){
        // Matches when both window ids are null or both are equal; throws if the handler is null,
        // so callers check that first.
        return doWindowIdsMatch(jsWindowEvent, firebaseHandler);
    }

    private boolean doWindowIdsMatch(JavascriptWindowEvent jsWindowEvent, FirebaseHandler listenerContainer){
        return  (areBothWindowIdsNull(jsWindowEvent, listenerContainer) || areBothWindowIdsEqual(jsWindowEvent, listenerContainer));
    }

    private boolean areBothWindowIdsNull(JavascriptWindowEvent jsWindowEvent, FirebaseHandler listenerContainer){
        return jsWindowEvent.getWindowId() == null && listenerContainer.getWindowId() == null;
    }

    private boolean areBothWindowIdsEqual(JavascriptWindowEvent jsWindowEvent, FirebaseHandler listenerContainer){
        // Null-safe only on the event side; a null event id with a non-null handler id gives
        // false.
        return jsWindowEvent.getWindowId() != null && jsWindowEvent.getWindowId().equals(listenerContainer.getWindowId());
    }

}
