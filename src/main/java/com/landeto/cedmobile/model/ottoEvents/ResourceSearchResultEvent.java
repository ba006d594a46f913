/*
 * Serializable value pairing a LibraryVO search result with the keyword that produced it, both set
 * once in the constructor.
 */
package com.landeto.cedmobile.model.ottoEvents;

import com.landeto.mobileiatlasvos.service.iatlas.LibraryVO;

import java.io.Serializable;

public class ResourceSearchResultEvent implements Serializable {

    private LibraryVO resourceLibrary;
    /**
     * Kept with the result so a receiver can tell which search the library answers.
     */
    private String keyword;

    public ResourceSearchResultEvent(LibraryVO library, String searchKeyword) {
        this.resourceLibrary = library;
        this.keyword = searchKeyword;
    }

    public LibraryVO getResourceLibrary() {
        return resourceLibrary;
    }

    public String getKeyword() {
        return keyword;
    }

}
