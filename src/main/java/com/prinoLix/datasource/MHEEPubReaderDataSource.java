package com.prinoLix.datasource;

import java.io.File;

/**
 * This is the DataSource class for the Epub Reader Fragment.
 */

public interface MHEEPubReaderDataSource {

    /**
     * Directory that the reader's book content is resolved against.
     */
    File getUnzipRoot();
}
