/*
 * Event carrying a package index; with no explicit constructor, it starts at zero until
 * setPkgIndex.
 */
package com.landeto.ePubReader.android.events;

public class FileUnzipCompleteEvent {

    private int pkgIndex;

    public int getPkgIndex() {
        return pkgIndex;
    }

    public void setPkgIndex(int pkgIndex) {
        this.pkgIndex = pkgIndex;
    }
}
