/*
 * Holds one page index, fixed at construction and read back through getPageIndex.
 */
package com.landeto.ePubReader.android.pageSpread.events;

public class LockableViewPagerNewPageEvent {
    private final int pageIndex;

    public LockableViewPagerNewPageEvent(final int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public int getPageIndex() {
        return pageIndex;
    }
}
