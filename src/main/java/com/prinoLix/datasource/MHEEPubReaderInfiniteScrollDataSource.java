package com.prinoLix.datasource;

import android.view.View;

import com.prinoLix.AbstractEpubReaderFragment;

/**
 * This datasource protocol exposes a section based navigation interface.
 *
 * <li>This protocol uses 2 peek views respectively on top and bottom of the fragment to guide the reader back to previous or go to next section</li>
 *
 * It exposes control over what to display on the peek view and when to display it.
 */
public interface MHEEPubReaderInfiniteScrollDataSource extends MHEEPubReaderDataSource {

    /**
     *
     * @param routed the fragment asking for the next section
     * @return StartPage relative start of next readable item on the infinite scroll
     */
    String getNextSectionPath(AbstractEpubReaderFragment routed);

    /**
     *
     * @param routed the fragment asking for the previous section
     * @return StartPage relative start of previous readable item on the infinite scroll
     */
    String getPreviousSectionPath(AbstractEpubReaderFragment routed);

    /**
     * make this method call before displaying it
     * @return the peek view shown below the given fragment.
     */
    View nextPeekAView(AbstractEpubReaderFragment routed);

    /**
     * Make this method call before animating it into view
     * @return the peek view shown above the given fragment.
     */
    View previousPeekAView(AbstractEpubReaderFragment routed);

    /**
     * Tells the data source whether the given fragment is ready for input.
     *
     * @param routed the fragment whose state changed
     * @param isEnabled true if the fragment is ready for input
     */
    void readyForInput(AbstractEpubReaderFragment routed, boolean isEnabled);



}
