package com.landeto.ePubReader.android.utils;

import android.view.View;

/**
 * Implementations also receive system UI visibility changes, as FullScreenHelper does.
 */
public interface FullScreenViewToggler extends View.OnSystemUiVisibilityChangeListener {

    /**
     * Shows the fullscreen UI
     */
    void showFullScreenUI();

    /**
     * Hides the fullscreen UI
     */
    void hideFullScreenUI();

    /**
     * Forces the fullscreen of the given activty
     */
    void forceFullscreen();

    /**
     * Allows the reader to gain fullscreen
     */
    void allowFullscreenTransitions();

    /**
     * Returns if it's currently fullscreen or not
     */
    boolean isFullScreen();
}
