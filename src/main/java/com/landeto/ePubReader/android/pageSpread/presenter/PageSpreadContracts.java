/*
 * Declares the two sides of the page spread screen: the presenter contract, which the view calls
 * to bind download sources, toggle downloads and build the iframe HTML, and the view contract,
 * which the presenter calls for scale factors, available size and loading that HTML.
 */
package com.landeto.ePubReader.android.pageSpread.presenter;

import com.landeto.ePubReader.android.internal.TransactionStateUIListener;
import com.landeto.ePubReader.android.models.TransactionState;
import com.landeto.ePubReader.android.pageSpread.models.PageSpreadViewPagerItem;
import com.landeto.ePubReader.android.pageSpread.viewControllers.PageSpreadRendererFragment;

public interface PageSpreadContracts {
    interface PresenterContract {
        void setupDataSource(PageSpreadRendererFragment.DownloadPage downloadPage, int index, TransactionStateUIListener transactionStateUIListener);

        TransactionState toggleDownload(PageSpreadRendererFragment.DownloadPage downloadPage);

        void prepareForFirstLaunch(PageSpreadViewPagerItem item);

        void initializeHtmlString();

        boolean iFramesAreEmpty();

        int getIframeHeight();

        int getIframeWidth();

        double getViewPortWidth();
    }

    interface ViewContract {
        float getLandscapeScale();

        float getPortraitScale();

        /**
         * The argument is the complete HTML document text built by the presenter, not an address
         * to fetch.
         */
        void loadUrl(String html);

        int getAvailableHeight();

        int getAvailableWidth();
    }
}
