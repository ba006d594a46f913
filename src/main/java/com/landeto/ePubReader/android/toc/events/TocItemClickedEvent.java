/*
 * Event carrying the long CFI value of a clicked table-of-contents item, set through its setter
 * after construction.
 */
package com.landeto.ePubReader.android.toc.events;

public class TocItemClickedEvent {
    private long clickedTocItemCfi;

    public long getClickedTocItemCfi() {
        return clickedTocItemCfi;
    }

    public void setClickedTocItemCfi(long clickedTocItemCfi) {
        this.clickedTocItemCfi = clickedTocItemCfi;
    }
}
