/*
 * Carries one boolean, enablePlay, which is set at construction and can be changed later through
 * the setter; the class holds no other state.
 */
package com.landeto.ePubReader.android.audioSync.events;

public class OnUpdateMediaSyncButtonUI {

   private boolean enablePlay;

    public OnUpdateMediaSyncButtonUI(boolean enablePlay) {
        this.enablePlay = enablePlay;
    }

    public boolean isEnablePlay() {
        return enablePlay;
    }

    public void setEnablePlay(boolean enablePlay) {
        this.enablePlay = enablePlay;
    }
}
