/*
 * Models a two-page landscape spread built from a left and a right portrait item, either of which
 * may be null. Equality and hash code are null-safe and depend on both items. Download state comes
 * from each item's URL, which is looked up anew on every call. getDownloadedPages folds the two
 * states into a single DownloadedPages value.
 */
package com.landeto.ePubReader.android.pageSpread.models;

import android.text.TextUtils;

@SuppressWarnings("DanglingJavadoc")
public class PageSpreadSpineItemLandscape extends PageSpreadViewPagerItem {

    private final PageSpreadSpineItemPortrait leftItem;
    private final PageSpreadSpineItemPortrait rightItem;

    public PageSpreadSpineItemLandscape(final PageSpreadSpineItemPortrait leftItem, final PageSpreadSpineItemPortrait rightItem) {
        this.leftItem = leftItem;
        this.rightItem = rightItem;
    }

    public PageSpreadSpineItemPortrait getLeftItem() {
        return leftItem;
    }

    public PageSpreadSpineItemPortrait getRightItem() {
        return rightItem;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof PageSpreadSpineItemLandscape)) {
            return false;
        }

        final PageSpreadSpineItemLandscape that = (PageSpreadSpineItemLandscape) o;

        if (leftItem != null ? !leftItem.equals(that.leftItem) : that.leftItem != null) {
            return false;
        }
        return rightItem != null ? rightItem.equals(that.rightItem) : that.rightItem == null;

    }

    @Override
    public int hashCode() {
        int result = leftItem != null ? leftItem.hashCode() : 0;
        result = 31 * result + (rightItem != null ? rightItem.hashCode() : 0);
        return result;
    }

    /**
     * Falls back to the right item when there is no left item, and returns null if both are null.
     */
    public PageSpreadSpineItemPortrait getFirstItem() {
        if (leftItem != null) {
            return leftItem;
        }
        else {
            return rightItem;
        }
    }

    /**
     * A page counts as downloaded when its item exists and getUrl yields a non-empty path; each
     * call queries the book again.
     */
    public boolean leftPageIsDownloaded() {
        return (leftItem != null && !TextUtils.isEmpty(leftItem.getUrl())) ? true : false;
    }

    public boolean rightPageIsDownloaded() {
        return (rightItem != null && !TextUtils.isEmpty(rightItem.getUrl())) ? true : false;
    }

    public enum DownloadedPages {
        BOTH, LEFT, RIGHT, NEITHER_SAME, NEITHER_DIFF, COVER
    }

    /**
     * Example: with both items present, an empty left URL and a non-empty right one give RIGHT.
     * With both empty, chapters 4 and 4 give NEITHER_SAME, while 4 and 5 give NEITHER_DIFF. A
     * missing item on either side gives COVER regardless of the other.
     */
    public DownloadedPages getDownloadedPages() {
        if (leftItem != null && rightItem != null) {
            final boolean leftPageIsDownloaded = leftPageIsDownloaded();
            final boolean rightPageIsDownloaded = rightPageIsDownloaded();
            if (leftPageIsDownloaded && rightPageIsDownloaded) {
                return DownloadedPages.BOTH;
            } else if (leftPageIsDownloaded) {
                return DownloadedPages.LEFT;
            } else if (rightPageIsDownloaded) {
                return DownloadedPages.RIGHT;
            } else {
                return leftItem.getChapterIndex() == rightItem.getChapterIndex() ? DownloadedPages.NEITHER_SAME : DownloadedPages.NEITHER_DIFF;
            }
        } else {
            // cover page
            return DownloadedPages.COVER;
        }
    }
}
