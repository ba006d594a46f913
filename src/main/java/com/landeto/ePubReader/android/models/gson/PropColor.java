/*
 * Holds one color choice as a CSS class name and an RGB string.
 */
package com.landeto.ePubReader.android.models.gson;

public class PropColor {
    private String cssClass;

    private String rgbColor;

    public String getCssClass() {
        return this.cssClass;
    }

    public void setCssClass(String cssClass) {
        this.cssClass = cssClass;
    }

    public String getRgbColor() {
        return this.rgbColor;
    }

    public void setRgbColor(String rgbColor) {
        this.rgbColor = rgbColor;
    }
}
