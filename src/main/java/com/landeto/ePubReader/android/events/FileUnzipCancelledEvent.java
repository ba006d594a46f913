/*
 * Event carrying a package index, set in the constructor and changeable through setPkgIndex
 * afterwards.
 */
package com.landeto.ePubReader.android.events;

public class FileUnzipCancelledEvent {

    private int pkgIndex;

    public int getPkgIndex() {
        return pkgIndex;
    }

    public void setPkgIndex(int pkgIndex) {
        this.pkgIndex = pkgIndex;
    }

    public FileUnzipCancelledEvent(int pkgIndex) {
        this.pkgIndex = pkgIndex;
    }
}
