package com.landeto.clo.player.fragment.datasource;

import java.io.File;

import nl.siegmann.epublib.domain.Book;

/**
 * Supplies the parsed book and the directory it was extracted to, so readers can resolve spine
 * resources to files on disk.
 */
public interface MHEEPubReaderDataSource {

  Book getBook();

  /**
   * @return an absolute path to the unzipped book directory
   */
  File getUnzipRoot();

}
