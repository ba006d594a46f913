/*
 * Keeps a process-wide in-memory cache of Book objects, indexed two ways: by asset ID to the Book
 * itself, and by book ID to the asset IDs stored under it. setBook fills both maps and the two
 * getters read them back. Every method is static synchronized on the class, so calls run one at a
 * time, and the inner locks on each map are taken inside that class lock.
 */
package com.landeto.cedmobile.model.EPubReader;

import com.landeto.ePubReader.android.models.Book;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class EPubCache {
    private static final String TAG = "EPubCache";

    /**
     * Maps a book ID to the asset IDs passed to setBook for it, in call order; an asset ID
     * repeated in setBook appears more than once.
     */
    private static HashMap<String, List<String>> bookIDAssetMap = new HashMap<>();
    private static HashMap<String, Book> bookAssetMap = new HashMap<>();

    /**
     * Returns null when the book ID was never set, and otherwise a list, possibly empty, of the
     * distinct cached Books for its asset IDs; a repeated asset ID gives one entry, since contains
     * compares with equals.
     */
    public static synchronized List<Book> getBooksByBookId(String bookId){
        List<Book> books = null;
        synchronized (bookIDAssetMap) {
            if (bookIDAssetMap.containsKey(bookId)) {
                List<String> assetIds = bookIDAssetMap.get(bookId);

                if (assetIds != null) {
                    books = new ArrayList<>();

                    for (String assetId : assetIds) {
                        Book book = bookAssetMap.get(assetId);
                        if (book != null && !books.contains(book)) books.add(book);
                    }
                }
            }
        }

        return books;
    }

    public static synchronized Book getBookByAssetId(String assetId) {
        synchronized (bookAssetMap) {
            return bookAssetMap.containsKey(assetId)?
                bookAssetMap.get(assetId) :
                null;
        }
    }

    /**
     * Appends the asset ID to the book's list even if it is already there, then maps the asset ID
     * to the book, replacing any earlier Book for that asset.
     */
    public static synchronized void setBook(String bookId, String assetId, Book book) {
        synchronized (bookIDAssetMap) {
            List<String> mapBookIdList = (bookIDAssetMap.get(bookId) == null) ? new ArrayList<>() : bookIDAssetMap.get(bookId);
            mapBookIdList.add(assetId);
            bookIDAssetMap.put(bookId, mapBookIdList);
        }

        synchronized (bookAssetMap) {
            bookAssetMap.put(assetId, book);
        }
    }
}
