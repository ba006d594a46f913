/*
 * Exports one annotation type as a shareable PDF. doInBackground reads the annotations of the type
 * given to the constructor and sorts a copy. It then writes them with iText into the cache folder
 * under chapter headings, each with its date, its text and, for notes, the note itself.
 * onPostExecute wraps the file in a FileProvider URI and opens a share chooser. A failure while
 * writing is logged and yields a null file, which makes onPostExecute do nothing.
 */
package com.landeto.ePubReader.android.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.example.readerlib.R;
import com.itextpdf.text.Document;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfWriter;
import com.landeto.ePubReader.android.annotations.dataMgr.AnnotationsDataMgr;
import com.landeto.ePubReader.android.events.TrackedEvent;
import com.landeto.ePubReader.android.internal.ReaderPreferencesMgr;
import com.landeto.ePubReader.android.models.AnnotationItem;
import com.landeto.ePubReader.android.utils.pdfListener.HeaderFooter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Writes the highlights or notes of the open book, by chapter, into a PDF in the cache folder and
 * offers it to other apps through GenericFileProvider.
 */
public class AnnotationListToPdfTask extends AsyncTask<Void, Void, File> {

    private static final String TAG = AnnotationListToPdfTask.class.getSimpleName();

    private final Activity activity;
    /**
     * Chooses which list is read, the title, the file name and which text of each item is printed.
     */
    private final AnnotationItem.AnnotationType type;

    public AnnotationListToPdfTask(Activity activity, AnnotationItem.AnnotationType type) {
        this.activity = activity;
        this.type = type;
    }

    /**
     * Authority passed to FileProvider.getUriForFile; it is built from the package name, so it
     * differs for each app that uses the library.
     */
    public static String getFileProviderAuthority(Activity activity) {
        return activity.getPackageName() + ".ePubReader.android.utils.GenericFileProvider";
    }

    private List<AnnotationItem> getAnnotations() {
        AnnotationsDataMgr dataMgr = AnnotationsDataMgr.getInstance(ReaderPreferencesMgr.getInstance().getCurrentDataMngrType());
        switch (type) {
            case NOTE:
                return dataMgr.getNotes();
            case PLACEMARK:
                return dataMgr.getPlaceMarks();
            // Any type other than NOTE and PLACEMARK exports the highlights.
            default:
                return dataMgr.getHighlights();
        }
    }

    private String getTitle() {
        switch (type) {
            case NOTE:
                return activity.getString(R.string.notes_title);
            case PLACEMARK:
                return activity.getString(R.string.placemarks_title);
            default:
                return activity.getString(R.string.highlights_title);
        }
    }

    private Image getHeaderImage() throws Exception {
        InputStream in = activity.getResources().openRawResource(R.drawable.annotations_pdf_header);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Copies until read returns -1 at the end of the stream, so iText receives the whole image
        // as one byte array.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return Image.getInstance(out.toByteArray());
    }

    @Override
    protected File doInBackground(Void... params) {
        // Sorting a new list in AnnotationItem's natural order leaves the data manager's list as
        // it was.
        List<AnnotationItem> items = new ArrayList<>(getAnnotations());
        Collections.sort(items);
        File dir = new File(activity.getCacheDir(), "annotations");
        dir.mkdirs();
        // There is one file per type, so NOTE gives note.pdf, and each new export overwrites the
        // previous one.
        File pdf = new File(dir, type.name().toLowerCase() + ".pdf");
        try {
            // A4 with 36-point side margins and larger margins of 90 points at the top and 72 at
            // the bottom.
            Document document = new Document(PageSize.A4, 36, 36, 90, 72);
            PdfWriter writer = PdfWriter.getInstance(document, new FileOutputStream(pdf));
            // The art box is inset 36 points at the sides and 54 at the top and bottom of the A4
            // page.
            writer.setBoxSize("art", new Rectangle(36, 54, PageSize.A4.getWidth() - 36, PageSize.A4.getHeight() - 54));
            writer.setPageEvent(new HeaderFooter(getHeaderImage()));
            document.open();
            document.add(new Paragraph(getTitle(), new Font(Font.FontFamily.HELVETICA, 18, Font.BOLD)));
            Font chapterFont = new Font(Font.FontFamily.HELVETICA, 14, Font.BOLD);
            Font dateFont = new Font(Font.FontFamily.HELVETICA, 9, Font.ITALIC);
            String chapter = null;
            for (AnnotationItem item : items) {
                String title = item.getChapterTitle();
                // A heading is written only when the title differs, ignoring case, from the last
                // one written; items without a title neither write a heading nor reset it.
                if (title != null && !title.equalsIgnoreCase(chapter)) {
                    Paragraph header = new Paragraph(title, chapterFont);
                    header.setSpacingBefore(12);
                    document.add(header);
                    chapter = title;
                }
                if (item.getModifiedDate() != null) {
                    // The modification time, in milliseconds, is printed in the device locale's
                    // short date format.
                    document.add(new Paragraph(DateFormat.getDateInstance(DateFormat.SHORT).format(new Date(item.getModifiedDate().longValue())), dateFont));
                }
                // Placemarks print their placemark text and other types their annotated text; a
                // null text becomes an empty paragraph.
                String text = type == AnnotationItem.AnnotationType.PLACEMARK ? item.getPlacemarkText() : item.getText();
                document.add(new Paragraph(text == null ? "" : text));
                if (type == AnnotationItem.AnnotationType.NOTE) {
                    document.add(new Paragraph(item.getNote()));
                }
            }
            // Closing the document finishes the PDF, and the file is returned only after this
            // succeeds.
            document.close();
            return pdf;
        } catch (Exception e) {
            Log.e(TAG, "Could not write the annotations PDF", e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(File pdf) {
        // Nothing is shared after a failed export or when the activity is already finishing.
        if (pdf == null || activity.isFinishing()) {
            return;
        }
        BusProvider.post(TrackedEvent.createAnnotationsExportedEvent(type));
        Uri uri = FileProvider.getUriForFile(activity, getFileProviderAuthority(activity), pdf);
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("application/pdf");
        share.putExtra(Intent.EXTRA_STREAM, uri);
        share.putExtra(Intent.EXTRA_SUBJECT, getTitle());
        // The grant lets the chosen app read the content URI without storage access of its own.
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(share, getTitle()));
    }
}
