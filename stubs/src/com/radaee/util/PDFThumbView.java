// Stand-in for the Radaee PDF SDK's PDFThumbView (proprietary PDF renderer, not rebuilt): the
// thumbnail strip as a plain View that renders no thumbnail.
package com.radaee.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.radaee.pdf.Document;
import com.radaee.view.PDFViewThumb;

public class PDFThumbView extends View {
    public PDFThumbView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void thumbOpen(Document doc, PDFViewThumb.PDFThumbListener listener, boolean rtol) {
    }

    public void thumbGotoPage(int pageno) {
    }
}
