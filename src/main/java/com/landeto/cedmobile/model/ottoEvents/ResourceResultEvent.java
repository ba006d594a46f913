/*
 * Serializable value wrapping one LibraryVO result, set once in the constructor and only read
 * through its getter.
 */
package com.landeto.cedmobile.model.ottoEvents;

import com.landeto.mobileiatlasvos.service.iatlas.LibraryVO;

import java.io.Serializable;

public class ResourceResultEvent implements Serializable {

    private LibraryVO resourceLibrary;

    public ResourceResultEvent(LibraryVO library) {
        this.resourceLibrary = library;
    }

    public LibraryVO getResourceLibrary() {
        return resourceLibrary;
    }

}
