/*
 * Maps a path or a numeric CFI to a view pager index, separately for portrait and landscape
 * layouts.
 */
package com.landeto.ePubReader.android.internal;

public interface ViewPagerMapper {
    int getPortraitModeViewPagerIndexFromPath(String path);

    int getPortraitModeViewPagerIndexFromCfi(final long cfi);

    int getLandscapeModeViewPagerIndexFromPath(String path);

    int getLandscapeModeViewPagerIndexFromCfi(final long cfi);
}
