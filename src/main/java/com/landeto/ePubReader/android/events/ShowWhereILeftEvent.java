/*
 * Event carrying one CFI string, set in the constructor and replaceable through setCfiString.
 */
package com.landeto.ePubReader.android.events;

public class ShowWhereILeftEvent {

    private String cfiString;

    public ShowWhereILeftEvent(String cfiString) {
        this.cfiString = cfiString;
    }

    public String getCfiString() {
        return cfiString;
    }

    public void setCfiString(String cfiString) {
        this.cfiString = cfiString;
    }
}
