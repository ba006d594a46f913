/*
 * Holds a primary CFI handle plus a width and height, from which an aspect ratio is derived.
 */
package com.landeto.ePubReader.android.pageSpread.models;

public class PageSpreadViewPort {

    private long primaryCfi;
    private int width;
    private int height;

    public long getPrimaryCfi() {
        return primaryCfi;
    }

    public void setPrimaryCfi(final long primaryCfi) {
        this.primaryCfi = primaryCfi;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(final int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(final int height) {
        this.height = height;
    }

    public double getContentAspectRatio() {
        // Width divided by height as a double, or 0 when height is 0 so no division by zero
        // happens; for example, 1200 by 1600 gives 0.75.
        return getHeight() == 0 ? 0 : getWidth() / (double)getHeight();
    }
}
