/*
 * Event carrying a progress percentage; it starts at zero and is set only through
 * setProgressPercentage.
 */
package com.landeto.ePubReader.android.events;

public class FileUtilityProgressEvent {

    private int progressPercentage;

    public int getProgressPercentage() {
        return progressPercentage;
    }

    public void setProgressPercentage(int progressPercentage) {
        this.progressPercentage = progressPercentage;
    }
}
