package com.landeto.ePubReader.android.events;

/**
 * The scale and offsets that fit a fixed-layout page's viewport into the web view of a window.
 */
public class OnWebViewScaleToHeightOrWidthEvent extends JavascriptWindowEvent {
    private final double scaleValue;
    private final double offsetY;
    private final double offsetX;

    /**
     * In the arguments, offsetY comes before offsetX. windowId names the window whose web view is
     * scaled.
     */
    public OnWebViewScaleToHeightOrWidthEvent(double scaleValue, double offsetY, double offsetX, String windowId) {
        super(windowId);
        this.scaleValue = scaleValue;
        this.offsetY = offsetY;
        this.offsetX = offsetX;
    }

    public double getScaleValue() {
        return scaleValue;
    }

    public double getOffsetY() {
        return offsetY;
    }

    public double getOffsetX() {
        return offsetX;
    }
}
