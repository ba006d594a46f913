/*
 * Carries a document path, an optional start page and a page-change observer together, so one
 * Serializable object can travel as a single intent extra under EXTRA_PDF_LAUNCH_PARAMS.
 */
package com.landeto;

import java.io.Serializable;

public class PdfLaunchParams implements Serializable {

    public static final String EXTRA_PDF_LAUNCH_PARAMS = "EXTRA_PDF_LAUNCH_PARAMS";
    private static final long serialVersionUID=1L;
    public final String path;
    public final Integer destPage;
    public final PdfEventObserver pdfEventObserver;

    public PdfLaunchParams(String path, Integer destPage, PdfLaunchParams.PdfEventObserver pdfEventObserver) {
        this.path = path;
        this.destPage = destPage;
        this.pdfEventObserver = pdfEventObserver;
    }


    /**
     * Extends Serializable so an observer stored in the params is serialized along with them.
     */
    public interface PdfEventObserver extends Serializable {
        void onPageChange(Integer toDestPage);
    }
}
