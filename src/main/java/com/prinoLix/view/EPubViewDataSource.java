package com.prinoLix.view;

import android.view.View;

/**
 * Supplies the peek views. Both must be non-null while dragging or snapping, because their heights
 * are read then.
 */
public interface EPubViewDataSource {

    /**
    * @return The peek view for the top of this EPubView.
    */
    public View getPreviousPeekAView();

    /**
     *
     * @return The peek view for the bottom of this EPubView.
     */
    public View getNextPeekAView();
}
