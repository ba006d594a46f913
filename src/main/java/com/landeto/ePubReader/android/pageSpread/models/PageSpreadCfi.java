/*
 * Holds three CFI handles as longs: one for the main position and one each for the left and right
 * frames of a spread. Values are stored as given without checks, and each reads 0 until it is set.
 */
package com.landeto.ePubReader.android.pageSpread.models;

/**
 * CFI tracking for PageSpread frames
 */

public class PageSpreadCfi {

    private long mainCfi;
    private long leftFrameCfi;
    private long rightFrameCfi;

    public void setMainCfi(final long mainCfi) {
        this.mainCfi = mainCfi;
    }

    public void setLeftFrameCfi(final long leftFrameCfi) {
        this.leftFrameCfi = leftFrameCfi;
    }

    public void setRightFrameCfi(final long rightFrameCfi) {
        this.rightFrameCfi = rightFrameCfi;
    }

    public long getMainCfi() {
        return mainCfi;
    }

    public long getLeftFrameCfi() {
        return leftFrameCfi;
    }

    public long getRightFrameCfi() {
        return rightFrameCfi;
    }
}
