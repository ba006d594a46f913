/*
 * Event carrying a package index; the field is package-private, so same-package code can also read
 * it directly.
 */
package com.landeto.ePubReader.android.events;

public class DataSrcDownloadedEvent {

    int pkgIndex;

    public DataSrcDownloadedEvent(int pkgIndex) {
        this.pkgIndex = pkgIndex;
    }

    public int getPkgIndex() {
        return pkgIndex;
    }

    public void setPkgIndex(int pkgIndex) {
        this.pkgIndex = pkgIndex;
    }
}
