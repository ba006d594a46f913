package com.landeto.clo.player.fragment.datasource;

import android.view.View;

import com.landeto.clo.player.fragment.AbstractEpubReaderFragment;

public interface MHEEPubReaderInfiniteScrollDataSource extends MHEEPubReaderDataSource {

  /**
   * To support infinite scrolling, the data source is responsible for providing the next resource to
   * load in the readerToAdjust.
   *
   * @param readerToAdjust reference to the reader on which the next resource will be loaded
   * @return an absolute path to next resource (spine reference) relative to {@value #getUnzipRoot()}
   */
  String getNextSectionPath(final AbstractEpubReaderFragment readerToAdjust);

  /**
   * To support infinite scrolling, the data source is responsible for providing the previous resource to
   * load in the readerToAdjust.
   *
   * @param readerToAdjust reference to the reader on which the previous resource will be loaded
   * @return an absolute path to previous resource (spine reference) relative to {@value #getUnzipRoot()}
   */
  String getPreviousSectionPath(final AbstractEpubReaderFragment readerToAdjust);

  /**
   * Returns a view to show as a preview of the following section while scrolling past the end of
   * the current one.
   */
  View nextPeekAView(final AbstractEpubReaderFragment readerToAdjust);

  /**
   * Returns a view to show as a preview of the preceding section while scrolling past the start of
   * the current one.
   */
  View previousPeekAView(final AbstractEpubReaderFragment readerToAdjust);

}
