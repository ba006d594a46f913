/*
 * Turns an EPUB file into an epublib Book while extracting the same archive to a directory. The
 * blocking process starts an unzip thread, parses the book on the calling thread and waits for the
 * unzip to end. It then rethrows any extraction failure captured in an ExceptionHolder. The file
 * is deleted only when asked and only after both steps succeeded. The asynchronous variant runs
 * that sequence on a new thread.
 */
package com.landeto.clo.utils;

import android.app.Activity;

import com.landeto.clo.exception.BookParseException;

import java.io.File;
import java.io.IOException;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;

import nl.siegmann.epublib.domain.Book;
import nl.siegmann.epublib.epub.EpubReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BookUtil {

  private static final Logger log = LoggerFactory.getLogger(BookUtil.class);

  /**
   * @param epubFile target epub file to parse
   * @param unzipDest where to extract archive
   * @return Book object, representing the epub
   * @throws BookParseException if failed to process in any way
   */
  public static Book process(final File epubFile,
                             final File unzipDest,
                             final Destructive destructive) throws BookParseException {

    Book result;

    ExceptionHolder exceptionHolder = new ExceptionHolder();

    // Extraction with zip4j and parsing with jazzlib read the same file concurrently.
    Thread unzipThread = getUnzipThread(epubFile, unzipDest, exceptionHolder);
    unzipThread.start();

    try {
      result = new EpubReader().readEpubLazy(new net.sf.jazzlib.ZipFile(epubFile.getAbsolutePath()), "utf-8");
    } catch (IOException e) {
      e.printStackTrace();
      // A parse failure throws here without waiting, so the unzip thread may still be running
      // after the caller sees the exception.
      throw new BookParseException(e);
    }

    try {
      // Joining also makes the holder's write from the unzip thread visible to this thread.
      unzipThread.join();
    } catch (InterruptedException e) {
      e.printStackTrace();
    }

    if (exceptionHolder.threwException()) {
      throw exceptionHolder.exception;
    }

    if (Destructive.kTrue == destructive) {
      epubFile.delete();
    }

    return result;
  }

  public static Book process(final File epubFile,
                             final File unzipDest) throws BookParseException {
    return process(epubFile, unzipDest, Destructive.kFalse);
  }

  /**
   * @param listener Listener to respond upon success or failure.
   * @param activity Activity creating task
   * @param epubFile Target epub file to parse
   * @param unzipDest Where to extract archive
   */
  public static void process(final Activity activity,
                             final File epubFile,
                             final File unzipDest,
                             final AsyncActionListener<Book> listener) {
    process(epubFile, unzipDest, listener, Destructive.kFalse);
  }

  public static void process(final File epub,
                              final File unzipDest,
                              final AsyncActionListener<Book> listener,
                              final Destructive destructive) {

    Runnable task = new Runnable() {
      @Override
      public void run() {
        try {
          Book book = process(epub, unzipDest, destructive);
          // Both listener methods run on this worker thread, not the UI thread, unlike the
          // callbacks in BookSerilizationUtils.
          listener.onAsyncActionCompleted(book);
        } catch (BookParseException e) {
          e.printStackTrace();
          listener.onAsyncActionFailed(e);
        }
      }
    };

    Thread thread = new Thread(task);
    thread.start();

  }

  private static Thread getUnzipThread(final File epubFile,
                                       final File unzipDestination,
                                       final ExceptionHolder exceptionHolder) {
    return new Thread(new Runnable() {
      @Override
      public void run() {
        // Any existing destination, even an empty directory, skips extraction, so a second call on
        // the same destination only parses.
        if (!unzipDestination.exists()) {
          log.debug("Extracting");
          try {
            new ZipFile(epubFile.getAbsolutePath()).extractAll(unzipDestination.getAbsolutePath());
          } catch (ZipException e) {
            // Only ZipException is captured; the holder wraps it in BookParseException for the
            // joining thread.
            exceptionHolder.setException(e);
          }
        } else {
          log.debug("Unzip directory already exists, skipping...");
        }
      }
    });
  }

  public static enum Destructive {
    kTrue,
    kFalse
  }

  /**
   * Carries at most one failure from the unzip thread to process; each call creates its own
   * holder.
   */
  private static class ExceptionHolder {
    BookParseException exception = null;

    boolean threwException() {
      return exception != null;
    }

    void setException(Exception e) {
      this.exception = new BookParseException(e);
    }

  }

}
