/*
 * Describes the single supported book file in an asset's folder: the file, its type and, for
 * BOOKDAT files, the deserialized epublib Book. getAssetFileData scans the folder and loads the
 * book eagerly; getBook loads it lazily when it is not set yet.
 */
package com.landeto.cedmobile.model.mob;

import android.util.Log;

import com.landeto.clo.exception.DataImportException;
import com.landeto.clo.utils.BookSerilizationUtils;

import org.springframework.util.Assert;

import java.io.File;
import java.io.FileFilter;

import nl.siegmann.epublib.domain.Book;

public class AssetFileData {
    private static final String LOG_TAG = "AssetFileData";

    private File file;
    private Book book;
    private SupportedAssetFileType filetype;

    /**
     * Returns null when the folder is missing, unreadable or holds no supported file. Throws
     * IllegalStateException when the folder holds more than one supported file. Any supported file
     * that is not a bookdat is typed as PDF.
     */
    public static AssetFileData getAssetFileData(AssetDetailWrapper wrapper) throws DataImportException {
        File f = new File(wrapper.getAssetDir());
        File[] list = f.listFiles(new FileFilter(){
            public boolean accept(File f) {
                return SupportedAssetFileType.isSupportedFileType(f);
            }});

        if (list == null || list.length == 0) {
            return null;
        } else if (list.length > 1) {
            throw new IllegalStateException("Found multiple files... Which do I open?");
        }

        AssetFileData rv = new AssetFileData();
        rv.file = list[0];
        if (SupportedAssetFileType.isBookDat(rv.file)) {
            Log.d(LOG_TAG, "Loading .bookdat");
            rv.filetype = SupportedAssetFileType.BOOKDAT;
            rv.book = BookSerilizationUtils.deserialize(rv.file);
        } else {
            Log.d(LOG_TAG, "Loading .pdf");
            rv.filetype = SupportedAssetFileType.PDF;
        }

        return rv;
    }

    public SupportedAssetFileType getFiletype() {
        return this.filetype;
    }

    public File getFile() {
        return this.file;
    }

    /**
     * Also resets the type from the file, to BOOKDAT or PDF, which replaces any earlier setType. A
     * previously cached book is kept.
     */
    public void setFile(File file) {
        this.file = file;
        this.filetype = SupportedAssetFileType.isBookDat(file) ? SupportedAssetFileType.BOOKDAT
                : SupportedAssetFileType.PDF;
    }

    public void setType(SupportedAssetFileType type) {
        this.filetype = type;
    }

    public void setBook(Book book) {
        this.book = book;
    }

    /**
     * Spring's Assert throws IllegalArgumentException unless the type is BOOKDAT and a file is
     * set. The book is deserialized on the first call and cached for later calls.
     */
    public Book getBook() throws DataImportException {
        Assert.isTrue(this.filetype == SupportedAssetFileType.BOOKDAT);
        Assert.isTrue(this.file != null);

        if (this.book != null) {
            return this.book;
        }

        this.book = BookSerilizationUtils.deserialize(file);

        return this.book;
    }
}
