package com.landeto.ePubReader.android.utils;

import com.landeto.downloaderlibrary.utils.FileUtils;

/**
 * The reader's name for the downloader library's file helpers (removeAllFilesFromDir, ...).
 */
public class FileUtility extends FileUtils {
}
