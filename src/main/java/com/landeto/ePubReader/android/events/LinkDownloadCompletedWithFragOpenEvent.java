/*
 * Event carrying one resolved URL string, set in the constructor and exposed only through
 * getResolvedURl.
 */
package com.landeto.ePubReader.android.events;

public class LinkDownloadCompletedWithFragOpenEvent {

    private String resolvedURl;

    public LinkDownloadCompletedWithFragOpenEvent(String resolvedURl) {
        this.resolvedURl = resolvedURl;
    }

    public String getResolvedURl() {
        return resolvedURl;
    }
}
