package com.landeto.clo.utils;

import android.app.Activity;

import com.landeto.clo.exception.TOCReferenceNotFoundException;

import org.springframework.util.Assert;

import java.util.List;

import nl.siegmann.epublib.domain.Book;
import nl.siegmann.epublib.domain.SpineReference;
import nl.siegmann.epublib.domain.TOCReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BookNavUtil {

    private static final Logger log = LoggerFactory.getLogger(BookNavUtil.class);

    private Book book;

    /**
     * Create a utility instance with Book
     *
     * @param activity activity context owning the Book
     * @param book the Book loaded for which the Activity is showing
     */
    public BookNavUtil(final Activity activity, final Book book) {
        this.book = book;
    }

    /**
     * Retrieve the TOCReference that matches, by href, the provided SpineReference.
     *
     * @param spineReference SpineReference for which a TocReference is desired
     * @return the matching TOCReference
     * @throws TOCReferenceNotFoundException if a TOCReference could not be found, by href, from the SpineReference
     */
    public TOCReference convert(final SpineReference spineReference)
            throws TOCReferenceNotFoundException {

        Assert.notNull(spineReference);
        TOCReference tocReference = find(
                spineReference.getResource().getHref(),
                this.book.getTableOfContents().getTocReferences()
        );

        if (tocReference == null) {
            throw new TOCReferenceNotFoundException(
                    "Could not find TOCReference corresponding to: " + spineReference.toString()
            );
        }

        return tocReference;
    }

    /**
     * Depth-first and pre-order: each entry is checked before its children, and the first match in
     * document order wins. Returns null for an empty list.
     */
    private TOCReference find(final String targetHref,
                              final List<TOCReference> currentList) {
        TOCReference result = null;

        for (TOCReference current : currentList) {

            // Entries with no resource or href are skipped along with all their children.
            if (current == null
                    || current.getResource() == null
                    || current.getResource().getHref() == null) {
                continue;
            }

            if (current.getResource().getHref().equals(targetHref)) {
                result = current;
                break;
            }

            // A null result from a subtree lets the loop move on to the next sibling.
            result = find(targetHref, current.getChildren());

            if (result != null) {
                break;
            }

        }

        return result;
    }

}
