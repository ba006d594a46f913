/*
 * Event carrying an image path and a credits string, both set once in the constructor and only
 * read afterwards.
 */
package com.landeto.ePubReader.android.events;

public class ImageZoomEvent {
    private String imagePath;
    private String credits;

    public ImageZoomEvent( String imagePath, String credits ) {
        this.imagePath = imagePath;
        this.credits = credits;
    }

    public String getImagePath() {
        return imagePath;
    }

    public String getCredits() {
        return credits;
    }
}
