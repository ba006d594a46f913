/*
 * Forwards each page change in the PDF viewer to PageTrackerService as a save-page request. The
 * request carries the asset id given at construction and the new page number.
 */
package com.landeto.cedmobile.view.fragment.bookbag;

import android.content.Intent;

import com.landeto.PdfLaunchParams;
import com.landeto.cedmobile.app.App;
import com.landeto.cedmobile.model.mob.lastpage.PageTrackerService;
import com.landeto.mobileiatlasvos.service.iatlas.AssetVO;

class PdfEventObserverImpl implements PdfLaunchParams.PdfEventObserver {

    private static final long serialVersionUID = 1L;

    private AssetVO asset;

    public PdfEventObserverImpl(AssetVO asset) {
        this.asset = asset;
    }

    @Override
    public void onPageChange(Integer pageNum) {
        Intent intent = new Intent(App.getContext(), PageTrackerService.class);
        intent.setAction(PageTrackerService.ACTION_SAVE_PAGE);
        intent.putExtra(PageTrackerService.EXTRA_ASSET_ID, asset.getAssetID());
        intent.putExtra(PageTrackerService.EXTRA_PAGE_NUM, pageNum);
        // A service start is requested for every page change. PageTrackerService receives each
        // change separately.
        App.getContext().startService(intent);
    }
}
