/*
 * Checks that a page change reported for a PDF asset ends up stored as that asset's last page. The
 * observer starts a service intent, which the test takes from the application shadow and runs
 * through PageTrackerService. The test then polls AssetHistory until the page shows up.
 */
package com.landeto.cedmobile.view.fragment.bookbag;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.landeto.cedmobile.model.mob.lastpage.AssetHistory;
import com.landeto.cedmobile.model.mob.lastpage.PageTrackerService;
import com.landeto.mobileiatlasvos.service.iatlas.AssetVO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PdfEventObserverImplTest {

    /** A page change in the PDF reader reaches the page tracker, so the PDF reopens at that page. */
    @Test
    public void aPageChangeIsKeptAsThePdfsLastPage() throws Exception {
        AssetVO asset = new AssetVO();
        asset.setAssetID("pdf1");

        new PdfEventObserverImpl(asset).onPageChange(7);
        Intent save = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(PageTrackerService.class, save).create().startCommand(0, 1);

        // Polls up to 200 times with 25 ms sleeps, about five seconds in all, because the service
        // may store the page after the test thread moves on. A null result means nothing has been
        // stored yet.
        for (int i = 0; i < 200 && AssetHistory.getInstance().getLastPage("pdf1") == null; i++) {
            Thread.sleep(25);
        }
        assertEquals(Integer.valueOf(7), AssetHistory.getInstance().getLastPage("pdf1"));
    }
}
