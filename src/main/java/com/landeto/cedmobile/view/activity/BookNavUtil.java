/*
 * Navigation helpers over an epublib Book, moving between its spine, the reading-order list, and
 * its table of contents tree. Spine lookups scan the spine list from the start and return the
 * first match, null or -1; the linear-neighbour methods step from a spine index to the next or
 * previous entry marked linear. convert maps a spine entry to its TOC entry through the private
 * recursive find, which itself uses findSpineReferenceById to keep only TOC entries backed by a
 * linear spine entry.
 */
package com.landeto.cedmobile.view.activity;

import android.app.Activity;

import com.landeto.clo.exception.TOCReferenceNotFoundException;

import org.springframework.util.Assert;

import java.util.List;
import java.util.Objects;

import nl.siegmann.epublib.domain.Book;
import nl.siegmann.epublib.domain.SpineReference;
import nl.siegmann.epublib.domain.TOCReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BookNavUtil {
    private final static Logger log = LoggerFactory.getLogger(BookNavUtil.class);
    private Book     book;

    public BookNavUtil(Activity activity, Book book) {
        this.book = book;
    }

    public Book getBook(){
        return book;
    }

    public TOCReference convert(SpineReference ref) throws TOCReferenceNotFoundException {
        // Spring's Assert.notNull throws IllegalArgumentException for a null reference.
        Assert.notNull(ref);
        TOCReference tocRef = find(ref.getResource().getHref(), book.getTableOfContents().getTocReferences());
        // Raised when no linear TOC entry at any depth has the same href as the spine entry's
        // resource.
        if(tocRef == null){
            throw new TOCReferenceNotFoundException("Could not find TOCReference corresponding to: " + ref.toString());
        }
        return tocRef;
    }

    public SpineReference findSpineReferenceById(TOCReference tocRef) {
        for (SpineReference spineRef : book.getSpine().getSpineReferences()) {
            if (spineRef.getResourceId() == tocRef.getResourceId()) {
                return spineRef;
            }
        }
        return null;
    }

    public SpineReference findSpineReferenceByHref(String href) {
        for (SpineReference spineRef : book.getSpine().getSpineReferences()) {
            // Objects.equals lets a null href be compared without a NullPointerException.
            if (Objects.equals(spineRef.getResource().getHref(), href)) {
                return spineRef;
            }
        }
        return null;
    }

    public int getSpineIndexForPath(String path) {
        if (path != null) {
            List<SpineReference> spineRefs = book.getSpine().getSpineReferences();
            for (int i = 0; i < spineRefs.size(); i++) {
                // A contains test, so a full path matches a relative href:
                // "/data/book/OEBPS/ch02.xhtml" matches the entry with href "ch02.xhtml"; the
                // lowest matching index wins.
                if (path.contains(spineRefs.get(i).getResource().getHref())) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * get the next linear spine reference of the book
     * @param i the current spine index
     * @return the next linear spine reference, or null if there is none
     */
    public SpineReference getNextLinearSpineReference(int i){
        SpineReference spineRef = null;
        List<SpineReference> refList = book.getSpine().getSpineReferences();
        // Example: a spine of 5 gives 4; starting at i=1 with entry 2 non-linear and entry 3
        // linear returns entry 3, while i=4 returns null at once.
        int maxSpineIndex = book.getSpine().size() - 1;
        while(i < maxSpineIndex){
            // Incremented before the read, so the entry at the starting index is never returned.
            i++;
            SpineReference curRef = refList.get(i);
            if(curRef.isLinear()){
                spineRef = curRef;
                break;
            }
        }
        return spineRef;
    }

    /**
     * get the previous linear spine reference of the book
     * @param i the current spine index
     * @return the previous linear spine reference, or null if there is none
     */
    public SpineReference getPreviousLinearSpineReference(int i){
        SpineReference spineRef = null;
        List<SpineReference> refList = book.getSpine().getSpineReferences();
        // Stops at 0, so starting at i=0 returns null; the starting entry itself is skipped
        // because i is decremented before the read.
        while(i > 0){
            i--;
            SpineReference curRef = refList.get(i);
            if(curRef.isLinear()){
                spineRef = curRef;
                break;
            }
        }
        return spineRef;
    }

    /**
     * Depth-first search of the TOC tree for the entry whose resource href equals href.
     */
    private TOCReference find(String href, List<TOCReference> list){
        for(TOCReference tocRef : list){
            // Entries without a resource or href are skipped, along with their children.
            if(tocRef == null || tocRef.getResource() == null || tocRef.getResource().getHref() == null){
                continue;
            }
            SpineReference spineRef = findSpineReferenceById(tocRef);
            // A TOC entry whose resource has no spine entry, or only a non-linear one, is skipped
            // and its children are not searched either.
            if(spineRef != null && spineRef.isLinear()) {
                if (tocRef.getResource().getHref().equals(href)) {
                    return tocRef;
                } else {
                    // Recurses into the children only when this entry's href did not match; a miss
                    // there moves on to the next sibling.
                    tocRef = find(href, tocRef.getChildren());
                    if (tocRef != null) {
                        return tocRef;
                    }
                }
            }
        }
        return null;
    }
}
