/*
 * Callbacks asked to move to the next or previous content.
 */
package com.landeto.clo.view;

public interface EPubViewDelegate {
    boolean onNavigateNext(EPubView2 ePubView);

    boolean onNavigatePrevious(EPubView2 ePubView);
}
