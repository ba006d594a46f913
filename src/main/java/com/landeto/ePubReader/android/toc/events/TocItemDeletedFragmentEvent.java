/*
 * Carries a deleted chapter index; the field is package-private, so code in this package can
 * change it.
 */
package com.landeto.ePubReader.android.toc.events;

public class TocItemDeletedFragmentEvent {

    int chapterIndex;

    public TocItemDeletedFragmentEvent(int chapterIndex) {
        this.chapterIndex = chapterIndex;
    }

    public int getDeletedChapterIndex() {
        return chapterIndex;
    }
}
