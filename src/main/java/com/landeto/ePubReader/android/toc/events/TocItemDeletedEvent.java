/*
 * Event carrying the chapter index of a deleted table-of-contents item, fixed at construction.
 */
package com.landeto.ePubReader.android.toc.events;

public class TocItemDeletedEvent {
    private int chapterIndex;

    public TocItemDeletedEvent(int chapterIndex) {
        this.chapterIndex = chapterIndex;
    }

    public int getDeletedChapterIndex() {
        return chapterIndex;
    }
}
