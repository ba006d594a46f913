/*
 * Builds PDFActivity with launch params for an empty temporary file. It expects the activity to
 * finish during create() and the latest toast to show the view library's not-openable string. It
 * then destroys the activity.
 */
package com.landeto.cedmobile.view.activity.pdf.radaee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.landeto.PdfLaunchParams;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class PDFActivityTest {

    /** The PDF SDK's licence check stays in force: with no key, a downloaded PDF is not opened. */
    @Test
    public void aDownloadedPdfStopsBehindTheLicenceCheck() throws Exception {
        // createTempFile leaves an empty file, so the path exists but holds no PDF content.
        File pdf = File.createTempFile("chapter", ".pdf");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PDFActivity.class);
        intent.putExtra(PdfLaunchParams.EXTRA_PDF_LAUNCH_PARAMS, new PdfLaunchParams(pdf.getPath(), 2, null));

        ActivityController<PDFActivity> controller = Robolectric.buildActivity(PDFActivity.class, intent).create();

        assertTrue(controller.get().isFinishing());
        // The expected text is read from the library's own string resource, so the check follows
        // that resource and not a copied literal.
        assertEquals(controller.get().getString(com.radaee.viewlib.R.string.radaee_not_openable),
                ShadowToast.getTextOfLatestToast());
        // destroy() runs the rest of the lifecycle, so the activity is torn down after the
        // assertions.
        controller.destroy();
    }
}
