/*
 * Holds two immutable int ids, an image id and a text id, set once by a package-private
 * constructor.
 */
package com.landeto.cedmobile.view.navdrawer;

public class NavOptionVO {
    public final int imgId;
    public final int textId;

    NavOptionVO(int imgId, int textId) {
        this.imgId = imgId;
        this.textId = textId;
    }
}
