/*
 * Same shape as TocItemClickedEvent: one mutable long CFI value of a clicked table-of-contents
 * item.
 */
package com.landeto.ePubReader.android.toc.events;

public class TocItemClickedFragmentEvent {
    private long clickedTocItemCfi;

    public long getClickedTocItemCfi() {
        return clickedTocItemCfi;
    }

    public void setClickedTocItemCfi(long clickedTocItemCfi) {
        this.clickedTocItemCfi = clickedTocItemCfi;
    }
}
