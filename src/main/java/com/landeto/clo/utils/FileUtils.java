package com.landeto.clo.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import org.springframework.util.Assert;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;

import nl.siegmann.epublib.domain.Book;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileUtils {

  private static final Logger log = LoggerFactory.getLogger(FileUtils.class);

  public static String fileAtPathToString(final String filePath) throws FileNotFoundException, IOException {
    log.info("^fileAtPathToString(filePath={})", filePath);
    Assert.notNull("File path cannot be null", filePath);
    String contents = fileToString(new File(filePath));
    log.info("$fileAtPathToString(filePath={}) : {}", filePath, contents);
    return contents;
  }

  public static String fileToString(final File file) throws FileNotFoundException, IOException {
    log.info("^fileToString(file={})", file);
    Assert.notNull(file);
    // The no-charset IOUtils.toString overload decodes with the platform default charset.
    String contents = IOUtils.toString(new FileInputStream(file));
    // The entire file content goes into the info log.
    log.info("$fileToString(file={}) : {}", file, contents);
    return contents;
  }

  public static String getContentFolder(final Book book) {
    log.info("^getContentFolder(book={})", book);
    Assert.notNull(book);
    Assert.notNull(book);
    // getFullPath keeps the directory part with its trailing slash: an OPF href
    // "OEBPS/content.opf" gives "OEBPS/", while "content.opf" at the archive root gives an empty
    // string.
    String matchingPath = FilenameUtils.getFullPath(book.getOpfResource().getHref());
    log.info("$getContentFolder(book={}) : {}", book, matchingPath);
    return matchingPath;
  }


  public static boolean exists(final String url) {

    log.debug("Checking url: {}", url);

    boolean result;

    try {
      log.debug("Checking normalized url: {}", url);
      String normalizedUrl = normalizeUrl(url);
      result = new File(URI.create(normalizedUrl)).exists();
    } catch (UnsupportedEncodingException e) {
      log.error("UnsupportedEncodingException: {}" + e.getMessage());
      result = false;
    } catch (Exception e) {
      log.error("Exception: {}" + e.getMessage());
      result = false;
    }

    log.debug("Exists? : {}", result);

    return result;
  }

  private static String normalizeUrl(final String url) throws UnsupportedEncodingException {
    String normalizedUrl = URLDecoder.decode(url, "UTF-8");

    Uri uri = Uri.parse(url);

    String fragment = uri.getFragment();
    if (fragment != null) {
      // replaceFirst reads its first argument as a regular expression, while replace at the query
      // step matches literally.
      normalizedUrl = normalizedUrl.replaceFirst("#" + fragment, "");
    }

    String query = uri.getQuery();
    if (query != null) {
      normalizedUrl = normalizedUrl.replace("?" + query, "");
    }

    return normalizedUrl;
  }

  /**
   * @param context Any legal context
   * @return true if internet is available; otherwise false
   */
  public static boolean isInternetAvailable(final Context context) {
    ConnectivityManager connectivityManager
            = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    // getActiveNetworkInfo is null when there is no default network, which yields false.
    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

    return (activeNetworkInfo != null && activeNetworkInfo.isConnected());
  }

  /**
   * Development-only helpers around Context.getExternalFilesDir(null); each method logs its entry
   * and exit.
   */
  public static class DevTools {

    private static final Logger log = LoggerFactory.getLogger(DevTools.class);

    /**
     * Helper method for creating external files directory for application context.
     */
    public static File createExternalFilesDir(final Context applicationContext) {
      log.info("^createExternalFilesDir(context={})", applicationContext);
      Assert.notNull(applicationContext);
      File result = applicationContext.getExternalFilesDir(null);
      log.info("^createExternalFilesDir(context={}) : {}", applicationContext, result);
      return result;
    }

    /**
     * Helper method specifically for epub file production to help log the existing files in
     * the external files directory for the application context.
     */
    public static void logExternalFilesDirContents(final Context applicationContext) {
      log.info("^logExternalFilesDirContents(context={})", applicationContext);
      Assert.notNull(applicationContext);
      File file = createExternalFilesDir(applicationContext);

      log.debug("**\n\tFiles:");
      for (File current : file.listFiles()) {
        log.debug("\t\t'{}'\n\t\t\t{}", current.getName(), current.getAbsolutePath());
      }

      log.info("$logExternalFilesDirContents(context={})", applicationContext);
    }

    /**
     * Helper method specifically for epub file production that returns the absolute path of the
     * first .epub file in the external files directory, or null if there is none.
     */
    public static String getAbsolutePathToEpubTestFile(final Context applicationContext) {
      log.info("^getAbsolutePathToEpubTestFile(context={})", applicationContext);
      Assert.notNull(applicationContext);

      File file = createExternalFilesDir(applicationContext);

      File[] epubs = file.listFiles(new FilenameFilter() {
        @Override
        public boolean accept(final File dir, final String filename) {
          // The match is a case-sensitive suffix test, so "book.EPUB" is not picked.
          return filename.endsWith(".epub");
        }
      });

      // listFiles returns entries in no guaranteed order, so with several .epub files the file
      // system decides which comes first; with none the result is null.
      String absolutePathToEpubTestFile = epubs.length > 0 ? epubs[0].getAbsolutePath() : null;

      log.info("$getAbsolutePathToEpubTestFile(context={})", applicationContext);
      return absolutePathToEpubTestFile;
    }

  }

}
