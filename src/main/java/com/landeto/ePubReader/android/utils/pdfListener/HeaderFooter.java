/*
 * iText page event listener that stamps every page of a generated PDF. onStartPage advances a
 * per-instance page counter, and onEndPage draws a corner header image and a "Printed by" footer
 * with the LTI user id unless the app flavor is "atd". It then always draws the page number
 * centered and the short date right-aligned. The writer must have an "art" box set, since all
 * footer positions come from its edges.
 */
package com.landeto.ePubReader.android.utils.pdfListener;

import android.text.TextUtils;

import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.Image;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.ColumnText;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfPageEventHelper;
import com.itextpdf.text.pdf.PdfWriter;
import com.landeto.ePubReader.android.internal.ReaderCore;

import java.text.DateFormat;
import java.util.Date;

public class HeaderFooter extends PdfPageEventHelper {
    private Image headerImg;
    private static final float IMG_MARGIN = 70f;
    /**
     * Incremented in onStartPage before onEndPage reads it, so the first page prints "page 1".
     */
    private int pageNumber = 0;

    public HeaderFooter(Image headerImg) {
        this.headerImg = headerImg;
    }

    @Override
    public void onStartPage(PdfWriter writer, Document document) {
        pageNumber++;
    }

    @Override
    public void onEndPage(PdfWriter writer, Document document) {

        // All footer text sits 18 points below this box's bottom edge, aligned to its left edge,
        // its center and its right edge.
        Rectangle rect = writer.getBoxSize("art");

        if(!TextUtils.equals(ReaderCore.getInstance().getAppFlavor(), "atd")) {
            float x = document.getPageSize().getWidth();
            float y = document.getPageSize().getHeight();

            PdfContentByte canvas = null;
            try {
                canvas = writer.getDirectContentUnder();
                // Draws the image at its natural size with its lower-left corner 70 points in from
                // the right and top edges, e.g. at (525, 772) on a 595 by 842 page. It goes under
                // the page content, so body text stays on top.
                canvas.addImage(headerImg, headerImg.getWidth(), 0, 0, headerImg.getHeight(), x - IMG_MARGIN, y - IMG_MARGIN);
            } catch (DocumentException e) {
                e.printStackTrace();
            }
        }

        // this will add a footer line naming the user who printed
        if(!TextUtils.equals(ReaderCore.getInstance().getAppFlavor(), "atd")) {
            // Requires the current book's LTI params to contain a user_id entry.
            String userID = ReaderCore.getInstance().getBook().getLtiContext().getParams().get("user_id").toString();
            ColumnText.showTextAligned(writer.getDirectContent(), Element.ALIGN_LEFT,
                    new Phrase(String.format("Printed by %s", userID)), rect.getLeft(),
                    rect.getBottom() - 18, 0);
        }


        ColumnText.showTextAligned(writer.getDirectContent(), Element.ALIGN_CENTER,
                new Phrase(String.format("page %d", pageNumber)),
                (rect.getLeft() + rect.getRight()) / 2, rect.getBottom() - 18, 0);

        // Formatted in the default locale's short style at render time.
        String currentDate = DateFormat.getDateInstance(DateFormat.SHORT).format(new Date());

        ColumnText.showTextAligned(writer.getDirectContent(), Element.ALIGN_RIGHT,
                new Phrase(currentDate), rect.getRight(),
                rect.getBottom() - 18, 0);
    }
}
