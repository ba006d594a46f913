/*
 * Serializable holder of an int link type fixed at construction; LINK_TYPE_RESOURCE is its only
 * named value.
 */
package com.landeto.cedmobile.model.EPubReader;

import java.io.Serializable;

public class SupportingLink implements Serializable {

    public static final int LINK_TYPE_RESOURCE = 0;

    private int linkType;


    public SupportingLink(int linkType) {
        this.linkType = linkType;
    }
}
