package com.landeto.ePubReader.android.models.gson;

/**
 * A rectangle on the page (of a text selection), in CSS pixels, read by Gson.
 */
public class Location {
    /**
     * The rectangle is held as edges, not as a size: its width is right minus left.
     */
    private double top;
    private double bottom;
    private double left;
    private double right;

    public double getTop() {
        return top;
    }

    /**
     * Gson fills the fields directly. The setters are for code that builds a Location itself.
     */
    public void setTop(double top) {
        this.top = top;
    }

    public double getBottom() {
        return bottom;
    }

    public void setBottom(double bottom) {
        this.bottom = bottom;
    }

    public double getLeft() {
        return left;
    }

    public void setLeft(double left) {
        this.left = left;
    }

    public double getRight() {
        return right;
    }

    public void setRight(double right) {
        this.right = right;
    }
}
