/*
 * Manages downloaded assets under the app's assets directory. It deletes them, decides whether an
 * asset counts as downloaded, and unzips an archive into the asset's directory, classifying the
 * result into an AssetFileData on the wrapper. It also wipes user data on parallel threads,
 * formats byte counts in decimal units, looks up MIME types, writes stack traces to files and
 * creates temp files. Unzipping first checks that every archive entry stays inside the
 * destination, then extracts. It then looks for a single pdf, then a single epub, then other book
 * layouts. On success or any caught failure, the archive is deleted afterwards on a separate
 * thread.
 */
package com.landeto.cedmobile.controller.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.landeto.cedmobile.app.App;
import com.landeto.cedmobile.app.AppConfig;
import com.landeto.cedmobile.controller.bookdetail.UnzipObserver;
import com.landeto.cedmobile.model.dao.asset.AssetDAO;
import com.landeto.cedmobile.model.dao.book.BookDAO;
import com.landeto.cedmobile.model.mob.AssetDetailWrapper;
import com.landeto.cedmobile.model.mob.AssetFileData;
import com.landeto.cedmobile.model.mob.SupportedAssetFileType;
import com.landeto.cedmobile.model.mob.TaskCompletedListener;
import com.landeto.clo.exception.BookParseException;
import com.landeto.clo.exception.DataExportException;
import com.landeto.clo.utils.BookSerilizationUtils;
import com.landeto.clo.utils.BookUtil;
import com.landeto.mobileiatlasvos.service.iatlas.AssetVO;

import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;
import java.util.Locale;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

import nl.siegmann.epublib.domain.Book;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

public class FileUtil {

    private static final String TAG = "FileUtil";

    static final String LOG_TAG = "FileUtil";

    // Byte Sizes
    private static final String _BYTES = "bytes";

    /**
     * Units are decimal powers of 1000, not 1024, so 1,500 bytes formats as 1.50 kB rather than
     * 1.46.
     */
    private static final long ONE_KILOBYTE = 1000;
    private static final long ONE_MEGABYTE = 1000000;
    private static final long ONE_GIGAGBYTE = 1000000000;


    private static final String _KILOBYTES = "kB";
    private static final String _MEGABYTES = "MB";
    private static final String _GIGABYTES = "GB";

    /**
     * Returns at once; the work runs on a new thread, and the listener is called on that worker
     * thread, not the caller's.
     */
    public static void delete(final AssetVO clickedAsset, final TaskCompletedListener<Boolean> taskCompletedListener) {

        Thread thread = new Thread(new Runnable() {


            @Override
            public void run() {


                if (taskCompletedListener != null) {

                    // The result is false, not an exception, whenever nothing could be removed.
                    taskCompletedListener.onTaskCompleted(delete(clickedAsset));

                } else {
                    delete(clickedAsset);
                }

            }
        });

        thread.start();
    }

    /**
     * Removes the entry named by the asset ID directly under the assets dir;
     * FileUtils.deleteQuietly removes directories recursively and swallows errors, returning false
     * instead.
     */
    public static boolean delete(AssetVO clickedAsset) {

        File file = new File(AppConfig.getAssetsDir(), File.separator + clickedAsset.getAssetID());

        return FileUtils.deleteQuietly(file);

    }


    /**
     * Logs one line per regular file found anywhere under the assets dir; empty directories
     * produce no output.
     */
    public static void logAssetsDirContents() {

       logFile(AppConfig.getAssetsDir());

    }


    /**
     * Counts as downloaded only when fileExists accepts the asset-ID entry, so a folder holding
     * just .part or .zip files does not count.
     */
    public static boolean  isDownloaded(AssetVO mAssetVO) {

        File file = new File(AppConfig.getAssetsDir() + File.separator + mAssetVO.getAssetID());

        return fileExists(file);

    }

    /**
     * Clears caches, internal files, asset files and book/asset records on four concurrent
     * threads, then calls the listener once all are joined. The listener runs on the coordinating
     * background thread and must not be null.
     */
    public static void deleteUserData(final Context context, final TaskCompletedListener<Void> taskCompletedListener) {

        final Runnable clearCaches = new Runnable() {

            @Override
            public void run() {

                Log.i(LOG_TAG, "clearing caches");

                // Only the entries inside the cache dir are deleted; the directory itself remains.
                delete(context.getCacheDir().listFiles());

                delete(context.getExternalCacheDir().listFiles());

                BookDAO.deleteAllBooks(context, false);

            }

        };

        final Runnable clearFiles = new Runnable() {

            @Override
            public void run() {

                Log.i(LOG_TAG, "clearing files");

                delete(context.getFilesDir().listFiles());

                delete(AppConfig.getAssetsDir().listFiles());

            }

        };

        // Only logs; no preference is changed by this step.
        final Runnable clearPreferences = new Runnable() {

            @Override
            public void run() {

                Log.i(LOG_TAG, "clearing preferences");

            }

        };

        // Runs alongside clearCaches, which also calls BookDAO.deleteAllBooks (with an extra false
        // argument), so both deletions may overlap.
        final Runnable clearBooksAndAssets = new Runnable() {

            @Override
            public void run() {

                BookDAO.deleteAllBooks(context);
                AssetDAO.deleteAllAssets(context);

            }

        };

        Thread work = new Thread(new Runnable() {

            @Override
            public void run() {

                Thread caches = new Thread(clearCaches);
                Thread files = new Thread(clearFiles);
                Thread preferences = new Thread(clearPreferences);
                Thread booksAndAssets = new Thread(clearBooksAndAssets);

                Thread[] threads = new Thread[]{caches, files, preferences, booksAndAssets};

                // All four threads are started before any join, so they run concurrently rather
                // than one after another.
                for (Thread thread : threads) {
                    thread.start();
                }

                // Joins in array order; if the wait is interrupted, it is logged and the loop
                // moves on, so the listener can fire before that thread has finished.
                for (Thread thread : threads) {
                    try {
                        thread.join();
                    } catch (InterruptedException e) {
                        DevUtil.logE(e);
                    }
                }

                // Void carries no value, so null is the only possible argument.
                taskCompletedListener.onTaskCompleted(null);

            }

        });

        work.start();

    }


    /**
     * Given bytesSize, returns a formatted String representation.
     * <p/>
     * Precondition: bytesSize should be greater than 0.
     *
     * @param bytesSize a long value of bytesSize to be formatted.
     * @return A formatted String representation of bytesSize, in bytes, kB, MB, or GB.
     */
    public static String prettyFormatBytes(long bytesSize) {

        // The thresholds pick the unit: 999 gives "999 bytes", 1,000 gives "1.00 kB", 2,500,000
        // gives "2.50 MB", and anything from 1,000,000,000 up falls through to GB. Negative input
        // takes the bytes branch.
        if (bytesSize < ONE_KILOBYTE) {
            return ((Long) bytesSize).toString() + " " + _BYTES;
        } else if (bytesSize >= ONE_KILOBYTE && bytesSize < ONE_MEGABYTE) {
            // Casting the divisor to float keeps the fraction; a long division would turn 1,500 /
            // 1,000 into 1.
            float convertedVal = bytesSize / (float) ONE_KILOBYTE;
            return roundTo2DecimalPlaces(convertedVal) + " " + _KILOBYTES;
        } else if (bytesSize >= ONE_MEGABYTE && bytesSize < ONE_GIGAGBYTE) {
            float convertedVal = bytesSize / (float) ONE_MEGABYTE;
            return roundTo2DecimalPlaces(convertedVal) + " " + _MEGABYTES;
        }
        float convertedVal = bytesSize / (float) ONE_GIGAGBYTE;
        return roundTo2DecimalPlaces(convertedVal) + " " + _GIGABYTES;
    }

    private static String roundTo2DecimalPlaces(float val) {
        // Formats in the default locale, so the separator may be a comma (for example "1,50");
        // callers must not parse the text assuming a dot.
        return String.format(Locale.getDefault(), "%.2f", val);
    }

    /**
     * Recurses into directories and logs only non-directories.
     */
    private static void logFile(File dir) {
        if (dir.isDirectory()) {
            File[] listFiles = dir.listFiles();
            for (File file : listFiles) {
                logFile(file);
            }
        } else {
            Log.i(LOG_TAG, dir.toString());
        }
    }

    /**
     * Each entry is logged before deletion; directories are removed recursively, and failed
     * deletions are ignored. The array must not be null.
     */
    private static void delete(File[] files) {
        for (File file : files) {
            Log.i(LOG_TAG, "Deleting: " + file.getName());
            FileUtils.deleteQuietly(file);
        }
    }

    /**
     * Compares the name of all files in the provided directory with the provided filename.
     *
     * @param directory whose files will be checked against the explicit filename
     * @param filename  used to determine if a match exists
     * @return a match was or was not found
     */
    public static boolean fileWithNameExists(String directory, String filename) {
        boolean match = false;
        File file = new File(directory);
        File[] list = file.listFiles();
        // A missing path, a non-directory or an unreadable directory yields null here, so the
        // method returns false.
        if (list != null) {
            for (File f : list) {
                // Only the on-disk name is lower-cased and trimmed, so filename must already be
                // lower case without spaces: "Book.PDF" on disk matches "book.pdf" but not
                // "Book.PDF".
                String name = f.getName().toLowerCase().trim();
                if (name.equals(filename)) {
                    match = true;
                    Log.d(TAG, "file with name found: " + filename);
                }
            }
        }
        return match;
    }

    /**
     * The app-specific external files directory; the platform returns null when shared storage is
     * unavailable.
     */
    public static File getStorageDirectory() {
        return App.getContext().getExternalFilesDir(null);
    }

    /**
     * Checks if {@code dest} contains a file with a name that ends in ".pdf".
     *
     * @param dest the directory to check
     * @return the file that is the pdf, null if none found
     * @throws IllegalStateException if more than one file with extension of pdf is found
     */
    public static File destContainsPdfFile(File dest) {
        return getSingleFileOfType(dest, "pdf");
    }


    /**
     * Checks if {@code dest} contains a file with a name that ends in ".pdf".
     *
     * @param dest the directory to check
     * @return true if contains a .pdf file, otherwise false
     */
    public static boolean destContainsPdf(File dest) {
        return hasAFileOfType(dest, "pdf");
    }

    /**
     * Checks if {@code dest} contains a file with a name that ends in ".epub".
     *
     * @param dest the directory to check
     * @return the file that is the epub, null if none found
     * @throws IllegalStateException if more than one file with extension of .epub is found
     */
    public static File destContainsEpubFile(File dest) {
        return getSingleFileOfType(dest, "epub");
    }

    /**
     * Finds all files that contain the given extension.
     *
     * @param dir       the directory to look in
     * @param extension the extension of the file to search for
     * @return a single file that contains the provided extension
     * @throws IllegalStateException if the size of the returned files is > 1
     */
    private static File getSingleFileOfType(File dir, final String extension) {
        // Only direct children are checked. FilenameUtils.isExtension compares the text after the
        // last dot exactly, so "book.pdf" matches "pdf" but "book.PDF" does not.
        File[] files = dir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                return FilenameUtils.isExtension(filename, extension);
            }
        });

        // listFiles gives null when dir is a plain file, so probing a regular file returns null
        // instead of throwing; setWrapperDataType relies on this when it probes each top-level
        // entry.
        if (files == null || files.length == 0) {
            return null;
        } else if (files.length > 1) {
            throw new IllegalStateException("Found more than one " + extension + "!");
        }

        return files[0];
    }


    /**
     * Uses the same matching rule as getSingleFileOfType but accepts any number of matches.
     */
    private static boolean hasAFileOfType(File dir, final String extension) {

        String[] list = dir.list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                return FilenameUtils.isExtension(filename, extension);
            }
        });

        return (!(list == null || list.length == 0));

    }

    /**
     * File.delete removes only a file or an empty directory; the outcome is only logged, never
     * reported to the caller.
     */
    public static void cleanUp(String destinationFileName) {
        File fDel = new File(AppConfig.getAssetsDir() + File.separator + destinationFileName);
        boolean deleted = fDel.delete();
        Log.d(TAG, fDel.getName() + " Deleted " + (deleted ? "successfully" : "unsuccessfully"));
    }

    /**
     * Sorts the first matching top-level entry of the asset dir: a folder holding one pdf becomes
     * a PDF, a name containing index.html becomes VSBOOK. An entry named like the archive is
     * deleted on the way, unless it is a downloaded PDF itself.
     */
    public static void setWrapperDataType(AssetDetailWrapper wrapper, String destinationFileName) {
        File dir = new File(wrapper.getAssetDir());

        String[] files = dir.list();

        // An empty or unreadable asset dir leaves the wrapper unchanged, and the fallback type
        // below is not applied.
        if ((files == null || files.length < 1))
            return;

        for (String file : files) {

            if (file.equalsIgnoreCase(destinationFileName) && !SupportedAssetFileType.isPdf(new File(file))){
                File del = new File(dir + "/" + file);
                del.delete();
            }else {
                // Only a subfolder holding exactly one pdf returns a file here; a subfolder with
                // two pdfs throws IllegalStateException out of this method.
                File f = destContainsPdfFile(new File(dir + "/" + file));
           
                if (f != null) {
                    AssetFileData afd = new AssetFileData();
                    afd.setFile(f);
                    wrapper.setAssetFileData(afd);
                    // Stops at the first entry that classifies. dir.list() has no guaranteed
                    // order, so when several entries qualify, that order decides the result.
                    break;

                } else if (file.contains("index.html")) {
                    AssetFileData afd = new AssetFileData();
                    // For an index.html entry, the wrapper points at the asset dir itself, not at
                    // the matched entry.
                    afd.setFile(dir);
                    afd.setType(SupportedAssetFileType.VSBOOK);
                    wrapper.setAssetFileData(afd);
                    break;

                }else {
                    Log.e(TAG, "This might be an Kitaboo Book?: " + file);
                }
            }
        }

        // Applies only when nothing was set, including data set before this call, so existing
        // asset data is never overwritten here.
        if (wrapper.getAssetFileData() == null) {
            Log.e(TAG, "Found Kitaboo BOOK: " + dir);
            AssetFileData afd = new AssetFileData();
            afd.setFile(dir);
            afd.setType(SupportedAssetFileType.KITABOO);
            wrapper.setAssetFileData(afd);
        }
    }

    /**
     * Unzips the zipped file, and does additional post-processing depending on
     * the file contents. Notifies {@code observer} if successful or not.
     *
     * @param wrapper         holds info about the file to unzip
     * @param destinationFileName the name of the file we need to unzip
     * @param observer the unzip observer
     */
    public static void unzip(AssetDetailWrapper wrapper, final String destinationFileName, UnzipObserver observer) {

        // Each catch block reports its own failure, so this flag only stops success from also
        // being reported.
        boolean failure = false;

        try {

            FileUtil.logAssetsDirContents();

            String destination = wrapper.getAssetDir();

            File dest = new File(destination);

            if (!dest.exists()) {
                // The result of mkdirs is not checked; a directory that cannot be created surfaces
                // later as an extraction error.
                dest.mkdirs();
            }

            // The archive is read from the assets dir, while extraction targets the wrapper's own
            // asset dir.
            ZipFile zipFile = new ZipFile(AppConfig.getAssetsDir() + File.separator + destinationFileName);

            // This check must run before extractAll, so an entry such as "../x" is rejected before
            // any file is written.
            checkEntriesInsideDir(zipFile, dest);

            zipFile.extractAll(destination);

            // A pdf takes precedence over an epub, and only the top level of dest is searched. Two
            // top-level pdfs throw IllegalStateException, which is caught below and reported as a
            // failure.
            File pdfFile = destContainsPdfFile(dest);

            if (pdfFile != null) {

                // Set the assetDetailWrapper's assetFile to be pdfFile.
                AssetFileData assetFileData = new AssetFileData();
                assetFileData.setFile(pdfFile);

                wrapper.setAssetFileData(assetFileData);

            } else {

                File epubFile = destContainsEpubFile(dest);

                if (epubFile != null) {

                    // Process the epub.

                    File exploded = new File(dest, wrapper.asset.getiAtlasAsset().getAssetID() + "_exploded");

                    Book book = BookUtil.process(epubFile, exploded, BookUtil.Destructive.kTrue);

                    File datFile = new File(dest, wrapper.asset.getiAtlasAsset().getAssetID() + ".bookdat");

                    BookSerilizationUtils.serialize(book, datFile);

                    AssetFileData assetFileData = new AssetFileData();
                    assetFileData.setFile(datFile);
                    assetFileData.setBook(book);

                    wrapper.setAssetFileData(assetFileData);

                } else {

                    if (BookFileUtil.isKitabooBook(dest.getAbsolutePath())) {
                        // new File(dest, "") resolves to the same path as dest, so the wrapper
                        // points at the extraction folder itself.
                        Book book = BookUtil.process(epubFile, new File(dest, ""), BookUtil.Destructive.kTrue);

                        AssetFileData assetFileData = new AssetFileData();
                        assetFileData.setFile(new File(dest, ""));
                        assetFileData.setBook(book);
                        assetFileData.setType(SupportedAssetFileType.KITABOO);

                        wrapper.setAssetFileData(assetFileData);

                        Log.d(TAG, "Hurix book downloaded");
                    } else if (BookFileUtil.isVSBook(dest.getAbsolutePath())) {
                        Log.d(TAG, "Vital Source book downloaded");
                        Book book = BookUtil.process(epubFile, new File(dest, ""), BookUtil.Destructive.kTrue);

                        AssetFileData assetFileData = new AssetFileData();
                        assetFileData.setFile(new File(dest, ""));
                        assetFileData.setBook(book);
                        assetFileData.setType(SupportedAssetFileType.VSBOOK);

                        wrapper.setAssetFileData(assetFileData);

                    } else {
                        // Unrecognized content sets no asset data, yet failure stays false, so the
                        // observer still receives success.
                        Log.e(TAG, "Unknown book download encountered " + wrapper.getDestinationFilename());
                    }

                }
            }

        } catch (ZipException e) {

            DevUtil.logE(e);

            failure = true;
            // A ZipException, including the out-of-directory check, reaches the observer
            // unchanged.
            observer.failure(wrapper, e);

        } catch (BookParseException e) {

            DevUtil.logE(e);

            failure = true;
            // Parse, export and state errors are wrapped in a ZipException, so the observer always
            // receives one exception type. Other unchecked exceptions propagate, and both the
            // cleanup and the callbacks are skipped.
            observer.failure(wrapper, new ZipException(e));

        } catch (DataExportException e) {

            DevUtil.logE(e);

            failure = true;
            observer.failure(wrapper, new ZipException(e));

        } catch (IllegalStateException e) {

            DevUtil.logE(e);

            failure = true;
            observer.failure(wrapper, new ZipException(e));

        }

        // Delete the zip.

        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {

                FileUtil.cleanUp(destinationFileName);

            }

        });

        // Deletion runs on its own thread and may still be in progress when success is reported,
        // so the observer must not expect the archive to be gone or still present.
        thread.start();


        if (!failure) {

            observer.success(wrapper, destinationFileName);

        }

    }

    /**
     * Compares canonical paths so that ".." segments are resolved before the check: with dest
     * "/a/b", the entry "../c" becomes "/a/c" and is rejected. The appended separator stops
     * "/a/bc" from passing as a prefix of "/a/b". A null header list means there is nothing to
     * check.
     */
    private static void checkEntriesInsideDir(ZipFile zipFile, File dest) throws ZipException {
        try {
            String basePath = dest.getCanonicalPath();
            List<?> headers = zipFile.getFileHeaders();
            if (headers == null) {
                return;
            }
            for (Object header : headers) {
                String name = ((FileHeader) header).getFileName();
                String entryPath = new File(dest, name).getCanonicalPath();
                if (!entryPath.equals(basePath) && !entryPath.startsWith(basePath + File.separator)) {
                    throw new ZipException("Zip entry is outside of the target dir: " + name);
                }
            }
        } catch (IOException e) {
            // Canonicalization errors are rethrown as ZipException, so unzip reports them like any
            // archive failure.
            throw new ZipException(e);
        }
    }

    public static boolean fileExists(File file) {
        if (TextUtils.isEmpty(file.getAbsolutePath())) {
            return false;
        }
        File isDir = file;
        boolean result = false;
        // A non-empty directory counts only if at least one entry is neither .part nor .zip:
        // {x.part, y.pdf} counts, {x.zip} does not.
        if (isDir.isDirectory() && isDir.listFiles().length > 0) {
            // Only partial downloads or zips in the directory do not count as downloaded.
            File[] files = file.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    return filename.endsWith(".part") || filename.endsWith(".zip");
                }
            });
            // The downloaded state is derived by comparing the number of partial or zip entries
            // with the total entry count; equal counts mean nothing usable is present.
            result = files == null || files.length == isDir.listFiles().length ? false : true;
        } else if (isDir.length() > 0) {

            result = true;
        }

        return result;
    }

    /**
     * Overwrites fileName in the internal files dir with e's full stack trace.
     */
    public static void writeErrors(Exception e, Context context, String fileName) throws IOException {

        File folder = context.getFilesDir();

        File file = new File(folder, fileName);

        FileWriter writer = new FileWriter(file);

        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);

        e.printStackTrace(printWriter);

        writer.write(stringWriter.toString());

        writer.flush();
        writer.close();

    }


    /**
     * A null extension skips the lookup; MimeTypeMap itself returns null for extensions it does
     * not know.
     */
    public static String getMimeTypeFromExtension(String extension) {
        final MimeTypeMap mime = MimeTypeMap.getSingleton();
        String mimeType = null;
        if (extension != null) {
            mimeType = mime.getMimeTypeFromExtension(extension);
        }
        return mimeType;
    }

    public static String getMimeTypeFromFileName(String fileName) {
        String extension = null;
        if (!TextUtils.isEmpty(fileName)) {
            // Takes the text after the last dot, so "a.b.pdf" gives "pdf". A name with no dot
            // gives the whole name, because lastIndexOf returns -1 and substring starts at 0.
            extension = fileName.substring(fileName.lastIndexOf(".")+1);
        }
        Log.e(LOG_TAG, "[getMimeTypeFromFileName] extension = " + extension);
        return getMimeTypeFromExtension(extension);
    }

    /**
     * Creates a uniquely named file in the cache dir and marks it for deletion when the VM exits.
     * Only IOException is caught and turned into a null result; File.createTempFile throws
     * IllegalArgumentException for prefixes shorter than three characters.
     */
    public static File getTempFile(String prefix, String suffix, Context context) {

        File result = null;

        try {
            result = File.createTempFile(prefix, suffix, context.getCacheDir());
            result.deleteOnExit();
        } catch (IOException e) {

            Log.e(LOG_TAG, "[getTempFile] failed to get temp file. ", e);
        }

        return result;
    }

}
