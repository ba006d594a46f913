// Stand-in for the Radaee PDF SDK's PDFViewPager (proprietary PDF renderer, not rebuilt): a plain
// ViewPager that renders no page.
package com.radaee.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

import com.radaee.pdf.Document;

public class PDFViewPager extends ViewPager {
    public PDFViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void PDFOpen(Document doc, int page_gap) {
    }

    public void PDFClose() {
    }
}
