/*
 * Wraps a native location handle (a long reference) together with an optional annotation HTML id
 * and search item. Equality and hashing rely on the string form, which only the three-argument
 * constructor fetches from NativeGlue, so instances built any other way have a null string form
 * and are equal to one another.
 */
package com.landeto.ePubReader.android.models;

import com.landeto.ePubReader.android.nativeGlue.NativeGlue;

public class CFI {

    private long cfiRef;

    /**
     * Filled once at construction; setCfiRef does not refresh it, so equality keeps following the
     * original reference.
     */
    private String cfiStringRepresentation;

    private String annotationHtmlId;
    private SearchItem searchItem;

    public CFI(){

    }

    public CFI(long cfiRef){
        this.cfiRef = cfiRef;
    }

    public CFI(long cfiRef,String annotationHtmlId,SearchItem searchItem){
        this.cfiRef = cfiRef;
        this.annotationHtmlId = annotationHtmlId;
        this.searchItem = searchItem;
        this.cfiStringRepresentation = NativeGlue.getStringRepCFI(cfiRef);
    }

    public long getCfiRef() {
        return cfiRef;
    }

    public void setCfiRef(long cfiRef) {
        this.cfiRef = cfiRef;
    }

    public String getAnnotationHtmlId() {
        return annotationHtmlId;
    }

    public void setAnnotationHtmlId(String annotationHtmlId) {
        this.annotationHtmlId = annotationHtmlId;
    }

    public SearchItem getSearchItem() {
        return searchItem;
    }

    public void setSearchParam(SearchItem searchItem) {
        this.searchItem = searchItem;
    }

    /**
     * Asks the native layer for the spine of both references and compares the two results.
     */
    public boolean hasMatchingSpine(long cfiRef){
        return NativeGlue.getSpineFromCfi(this.getCfiRef()) == NativeGlue.getSpineFromCfi(cfiRef);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof CFI)) return false;

        CFI cfi1 = (CFI) o;

        return cfiStringRepresentation != null ? cfiStringRepresentation.equals(cfi1.cfiStringRepresentation) : cfi1.cfiStringRepresentation == null;

    }

    @Override
    public int hashCode() {
        return cfiStringRepresentation != null ? cfiStringRepresentation.hashCode() : 0;
    }

    /**
     * Both 0 and -1 count as no location; any other value is treated as a usable reference.
     */
    public static boolean isValidCFI(long cfi){
        return cfi != -1 && cfi != 0;
    }
}
