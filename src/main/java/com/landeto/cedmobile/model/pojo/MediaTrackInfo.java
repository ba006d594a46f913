/*
 * Pairs a MediaPlayer.TrackInfo with an int index supplied by the caller; the index is the form
 * MediaPlayer's track selection methods take, which TrackInfo alone does not provide.
 */
package com.landeto.cedmobile.model.pojo;

import android.media.MediaPlayer;

public class MediaTrackInfo {
    private MediaPlayer.TrackInfo trackInfo;
    private int index;

    public MediaTrackInfo(MediaPlayer.TrackInfo trackInfo, int index) {
        this.trackInfo = trackInfo;
        this.index = index;
    }

    public MediaPlayer.TrackInfo getTrackInfo() {
        return trackInfo;
    }

    public int getIndex() {
        return index;
    }
}
