package com.prinoLix.view;

/**
 * Delegate interface for communication between EPubViewController and EPubView
 */
public interface EPubViewDelegate {

    /**
     * Tell the EPubViewController whether the view is ready for input.
     *
     * @param view The EPubView whose state changed.
     * @param readyForInput true if the view is ready for input, false otherwise
     */
    void readyForInput(EPubView view, boolean readyForInput);

    /**
     * Tell the EPubViewController that the delegate should load the next
     * view (current + 1).
     * @param view The EPubView to navigate to its next viewable page.
     *
     * @return true if the view can navigate, false otherwise
     */
    boolean onNavigateNext(EPubView view);

    /**
     * Tell the EPubViewController that the delegate should load the previous
     * view (current - 1).
     * @param view The EPubView to navigate to its previous viewable page.
     *
     * @return true if the view can navigate, false otherwise
     */
    boolean onNavigatePrevious(EPubView view);

}
