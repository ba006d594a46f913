/*
 * Loads EPUB archives into epublib Book objects, and stores or restores a Book as a
 * Java-serialized object file. Each blocking method has an overload taking an Activity. That
 * overload runs the same work on a newly started thread and hands the outcome to one of the nested
 * listener interfaces through runOnUiThread, so callbacks arrive on the UI thread. The overloads
 * return at once, and the caller learns the result only through the listener.
 */
package com.landeto.clo.utils;

import android.app.Activity;

import com.landeto.clo.exception.DataExportException;
import com.landeto.clo.exception.DataImportException;

import org.springframework.util.Assert;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import nl.siegmann.epublib.domain.Book;
import nl.siegmann.epublib.epub.EpubReader;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BookSerilizationUtils {

  private static final Logger log = LoggerFactory.getLogger(BookSerilizationUtils.class);

  public static Book open(final String absolutePathToEpub) throws IOException {
    // Reads the archive through jazzlib's ZipFile with UTF-8 as the encoding; a missing or
    // unreadable file surfaces as IOException.
    return new EpubReader().readEpubLazy(new net.sf.jazzlib.ZipFile(absolutePathToEpub), "utf-8");
  }

  /**
   *
   * @param uiThreadContext    UI thread context from which this action was invoked
   * @param absolutePathToEpub The absolute path to the target book
   * @param listener           The listener to handle response
   */
  public static void open(final Activity uiThreadContext,
                          final String absolutePathToEpub,
                          final BookOpenListener listener) {
    // Each call starts its own unpooled thread, and nothing here joins or cancels it.
    Thread thread = new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          final Book b = new EpubReader().readEpubLazy(new net.sf.jazzlib.ZipFile(absolutePathToEpub), "utf-8");
          uiThreadContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
              listener.onOpenBook(b);
            }
          });
        } catch (final IOException e) {
          e.printStackTrace();
          // Only IOException is reported back; a runtime exception from parsing ends the thread
          // without calling either listener method.
          uiThreadContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
              listener.onOpenBookFailed(e);
            }
          });
        }
      }
    });
    thread.start();
  }

  public static void serialize(final Book target, final File whereTo) throws DataExportException {
    FileOutputStream out = null;
    ObjectOutputStream oos = null;

    try {
      out = new FileOutputStream(whereTo);
      // Writing fails with NotSerializableException if any object reachable from the Book is not
      // Serializable; like every other exception here, it is wrapped in DataExportException.
      oos = new ObjectOutputStream(out);
      oos.writeObject(target);
    } catch (Exception e) {
      e.printStackTrace();
      throw new DataExportException(e);
    } finally {
      // Closing the object stream also closes the underlying file stream, so the second
      // closeQuietly acts on an already closed stream.
      if (oos != null) {
        IOUtils.closeQuietly(oos);
      }
      if (out != null) {
        IOUtils.closeQuietly(out);
      }
    }
  }

  public static void serialize(final Activity uiThreadContext,
                               final Book target,
                               final File whereTo,
                               final BookSerializationListener listener) {
    Thread thread = new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          BookSerilizationUtils.serialize(target, whereTo);
          uiThreadContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
              listener.onSerializationComplete();
            }
          });
        } catch (final DataExportException e) {
          e.printStackTrace();
          uiThreadContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
              listener.onSerializationFailed(e);
            }
          });
        }
      }
    });
    thread.start();
  }

  public static Book deserialize(final File whereFrom) throws DataImportException {
    // A missing file fails here with Spring's IllegalArgumentException, not DataImportException,
    // before anything is logged.
    Assert.isTrue(whereFrom.exists());
    log.info("^deserialize(whereFrom={})", whereFrom);
    Book b = null;

    FileInputStream in = null;
    ObjectInputStream ois = null;

    try {
      in = new FileInputStream(whereFrom);
      ois = new ObjectInputStream(in);
      // A file holding another type fails this cast with ClassCastException, which is wrapped in
      // DataImportException like read and class-lookup errors.
      b = (Book) ois.readObject();
      log.info("$deserialize(whereFrom={}) : {}", whereFrom, b);
    } catch (Exception e) {
      throw new DataImportException(e);
    } finally {
      if (ois != null) {
        IOUtils.closeQuietly(ois);
      }
      if (in != null) {
        IOUtils.closeQuietly(in);
      }
    }

    return b;
  }

  public static void deserialize(final Activity uiThreadContext,
                                 final File whereFrom,
                                 final BookDeserializationListener listener) {
    Thread thread = new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          // The catch below takes any Exception, so the IllegalArgumentException from a missing
          // file also reaches onDeserializationFailed.
          final Book b = BookSerilizationUtils.deserialize(whereFrom);
          uiThreadContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
              listener.onDeserializationComplete(b);
            }
          });
        } catch (final Exception e) {
          e.printStackTrace();
          uiThreadContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
              listener.onDeserializationFailed(e);
            }
          });
        }
      }
    });
    thread.start();
  }

  /**
   * Callbacks for the asynchronous serialize; one of them is invoked on the UI thread when the
   * work ends.
   */
  public interface BookSerializationListener {
    void onSerializationComplete();
    void onSerializationFailed(final Exception e);
  }

  /**
   * Callbacks for the asynchronous deserialize, invoked on the UI thread with the restored Book or
   * the failure.
   */
  public interface BookDeserializationListener {
    void onDeserializationComplete(final Book b);
    void onDeserializationFailed(final Exception e);
  }

  /**
   * Callbacks for the asynchronous open; onOpenBookFailed receives only IOExceptions.
   */
  public interface BookOpenListener {
    void onOpenBook(final Book b);
    void onOpenBookFailed(final Exception e);
  }

}
