/*
 * Empty abstract base shared by the portrait and landscape spine item types.
 */
package com.landeto.ePubReader.android.pageSpread.models;

public abstract class PageSpreadViewPagerItem {
}
