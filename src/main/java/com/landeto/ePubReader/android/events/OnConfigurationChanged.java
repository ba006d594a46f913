/*
 * Event reporting one orientation flag; the false initializer is always replaced by the
 * constructor argument.
 */
package com.landeto.ePubReader.android.events;

public class OnConfigurationChanged {

    private boolean isLandscape = false;

    public OnConfigurationChanged(boolean isLandscape) {
        this.isLandscape = isLandscape;
    }

    public boolean isLandscape() {
        return isLandscape;
    }
}
