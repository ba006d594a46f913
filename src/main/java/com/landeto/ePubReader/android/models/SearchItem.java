/*
 * Holds one search hit: the matched term with the text before and after it, a native location
 * handle, and its position in the result list. Setting the location through setCfiRef also looks
 * up the title of the book package that contains it.
 */
package com.landeto.ePubReader.android.models;

import com.landeto.ePubReader.android.internal.ReaderCore;
import com.landeto.ePubReader.android.nativeGlue.NativeGlue;

public class SearchItem {
    private String prefix,postfix,term,dataSrcTitle;
    private long cfiRef;
    private int searchResultIdx;;

    /**
     * Stores cfiRef directly without the package lookup that setCfiRef does, so dataSrcTitle stays
     * null until it is set separately.
     */
    public SearchItem(String prefix, String postfix, String term, long cfiRef) {
        this.prefix = prefix;
        this.postfix = postfix;
        this.term = term;
        this.cfiRef = cfiRef;
    }

    public SearchItem() {
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public String getPostfix() {
        return postfix;
    }

    public void setPostfix(String postfix) {
        this.postfix = postfix;
    }

    public String getTerm() {
        return term;
    }

    public void setTerm(String term) {
        this.term = term;
    }

    public long getCfiRef() {
        return cfiRef;
    }

    /**
     * The native layer maps the location to a package index within the current container, and that
     * index picks the data source whose title is copied here. ReaderCore must already hold a
     * container and a book when this is called.
     */
    public void setCfiRef(long cfiRef) {
        this.cfiRef = cfiRef;
        int dataSrcIndex = NativeGlue.getPkgIndexForLocation(ReaderCore.getInstance().getContainerRef(),
                cfiRef);
        setDataSrcTitle(ReaderCore.getInstance().getBook().getDataSrc(dataSrcIndex).getDataSrcTitle());
    }

    public int getSearchResultIdx() {
        return searchResultIdx;
    }

    public void setSearchResultIdx(int searchResultIdx) {
        this.searchResultIdx = searchResultIdx;
    }

    public String getDataSrcTitle() {
        return dataSrcTitle;
    }

    public void setDataSrcTitle(String dataSrcTitle) {
        this.dataSrcTitle = dataSrcTitle;
    }
}
