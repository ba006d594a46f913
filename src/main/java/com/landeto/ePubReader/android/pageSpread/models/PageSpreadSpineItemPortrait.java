/*
 * Represents one portrait page by its chapter index and primary CFI. Each call to getUrl resolves
 * the page's path through the native layer, but only when the book reports data available at that
 * chapter index, and stores the result in url. Equality and hash code use chapterIndex and that
 * stored url, not the CFI.
 */
package com.landeto.ePubReader.android.pageSpread.models;

import com.landeto.ePubReader.android.internal.ReaderCore;
import com.landeto.ePubReader.android.models.CFI;
import com.landeto.ePubReader.android.nativeGlue.NativeGlue;

//one portrait
@SuppressWarnings("DanglingJavadoc")
public class PageSpreadSpineItemPortrait extends PageSpreadViewPagerItem {

    // the index within this ePub book
    private int chapterIndex; 

    // path will be null if content not yet downloaded
    private String url;

    private CFI primaryCFI;

    public PageSpreadSpineItemPortrait(final int chapterIndex, final CFI primaryCFI) {
        this.chapterIndex = chapterIndex;
        this.primaryCFI = primaryCFI;
    }

    public int getChapterIndex() {
        return chapterIndex;
    }
    public void setChapterIndex(final int chapterIndex) {
        this.chapterIndex = chapterIndex;
    }


    /**
     * The field is overwritten on every call, so a value passed to setUrl lasts only until the
     * next getUrl. primaryCFI must be non-null whenever the chapter's data is available, since it
     * is dereferenced here.
     */
    public String getUrl() {
        if (ReaderCore.getInstance().getBook().isDataSourceAtIndexAvailable(chapterIndex)) {
            url = NativeGlue.getPathFromCfi(ReaderCore.getInstance().getContainerRef(), primaryCFI.getCfiRef());
        } else {
            url = null;
        }
        return url;
    }

    public void setUrl(final String url) {
        this.url = url;
    }

    public CFI getPrimaryCFI() {
        return primaryCFI;
    }

    public void setPrimaryCFI(final CFI primaryCFI) {
        this.primaryCFI = primaryCFI;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof PageSpreadSpineItemPortrait)) {
            return false;
        }

        final PageSpreadSpineItemPortrait that = (PageSpreadSpineItemPortrait) o;

        // Two items with the same chapter are equal only if their last stored URLs also match.
        if (chapterIndex != that.chapterIndex) {
            return false;
        }
        return url != null ? url.equals(that.url) : that.url == null;

    }

    @Override
    public int hashCode() {
        int result = chapterIndex;
        result = 31 * result + (url != null ? url.hashCode() : 0);
        return result;
    }
}
