/*
 * Reads the CFI reference of a page-spread pager item. A landscape spread uses its first item's
 * primary CFI and a portrait item uses its own primary CFI. Any other type, or null, yields 0.
 */
package com.landeto.ePubReader.android.viewRenderer.utils;

import com.landeto.ePubReader.android.pageSpread.models.PageSpreadSpineItemLandscape;
import com.landeto.ePubReader.android.pageSpread.models.PageSpreadSpineItemPortrait;
import com.landeto.ePubReader.android.pageSpread.models.PageSpreadViewPagerItem;

public class RendererActivityHelper {

	public static long getCfiForPageSpreadViewPagerItem(PageSpreadViewPagerItem item){
		long cfiRef = 0;
		if (item instanceof PageSpreadSpineItemLandscape) {
			cfiRef = ((PageSpreadSpineItemLandscape) item).getFirstItem().getPrimaryCFI().getCfiRef();
		} else if (item instanceof PageSpreadSpineItemPortrait) {
			cfiRef = ((PageSpreadSpineItemPortrait) item).getPrimaryCFI().getCfiRef();
		}
			return cfiRef;
	}
}
