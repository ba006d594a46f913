/*
 * Serializable holder for one int header-title value, set in the constructor and read through its
 * getter.
 */
package com.landeto.cedmobile.model.EPubReader;

import java.io.Serializable;

public class SectionHeaderTitle implements Serializable {

    private int headerTitle;

    public SectionHeaderTitle(int headerTitle) {

        this.headerTitle = headerTitle;
    }

    public int getHeaderTitle() {
        return headerTitle;
    }


}
