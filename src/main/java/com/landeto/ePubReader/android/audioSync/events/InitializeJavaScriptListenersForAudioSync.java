/*
 * Holds a list of element ID strings; the constructor and setter keep the caller's list reference,
 * not a copy.
 */
package com.landeto.ePubReader.android.audioSync.events;

import java.util.List;

public class InitializeJavaScriptListenersForAudioSync {

    private List<String> elementsIds;

    public InitializeJavaScriptListenersForAudioSync(List<String> elementsIds) {
        this.elementsIds = elementsIds;
    }

    public List<String> getElementsIds() {
        return elementsIds;
    }

    public void setElementsIds(List<String> elementsIds) {
        this.elementsIds = elementsIds;
    }
}
