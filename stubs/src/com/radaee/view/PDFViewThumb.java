// Stand-in for the Radaee PDF SDK's PDFViewThumb (proprietary PDF renderer, not rebuilt): only its
// listener for taps on a thumbnail.
package com.radaee.view;

public class PDFViewThumb {
    public interface PDFThumbListener {
        void OnPageClicked(int pageno);
    }
}
