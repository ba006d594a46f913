/*
 * Event carrying a location string; the no-argument constructor leaves it null until setLocation
 * is called.
 */
package com.landeto.ePubReader.android.events;

public class ScrollDidEndEvt {

    private String location;

    public ScrollDidEndEvt(String location) {
        this.location = location;
    }

    public ScrollDidEndEvt() {}

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }
}
