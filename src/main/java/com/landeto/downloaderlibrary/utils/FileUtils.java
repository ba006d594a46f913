/*
 * Static file helpers for downloads: detecting a non-empty partial download, emptying or deleting
 * directory trees, and copying files through a buffered stream copy. The copy and clear helpers
 * catch their exceptions and only log or print them, so callers get no signal beyond the resulting
 * files.
 */
package com.landeto.downloaderlibrary.utils;

import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {
    public static final String PARTIAL_EXT = ".part";

    public static final String ZIP_EXT = ".zip";

    private static final String TAG = FileUtils.class.getSimpleName();

    public static boolean isPartialDownloaded(String filePath) {
        return isPartialDownloaded(new File(filePath), PARTIAL_EXT);
    }

    /**
     * Returns true only when dir is a directory with at least one name ending in extension and the
     * first such entry, in listing order, has non-zero length; a plain file or an unreadable
     * directory gives false.
     */
    private static boolean isPartialDownloaded(File dir, final String extension) {
        boolean noPartialDownload = false;
        String filepath = dir.getAbsolutePath();
        if (TextUtils.isEmpty(filepath)) {
            return noPartialDownload;
        }
        if (dir.isDirectory()) {
            File[] children = dir.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return name.endsWith(extension);
                }
            });
            if (children != null && children.length > 0 && children[0].length() > 0) {
                noPartialDownload = true;
            }
        }
        return noPartialDownload;
    }

    public static void removeAllFilesFromDir(File dir) {
        try {
            File list[] = dir.listFiles();
            // If dir is not a listable directory, listFiles returns null and the loop throws,
            // which lands in the catch below.
            for (File f : list) {
                if (f.isFile())
                    f.delete();
                else if (f.isDirectory()) {
                    // Subdirectories are emptied first because File.delete fails on a non-empty
                    // directory; dir itself is never deleted here.
                    removeAllFilesFromDir(f);
                    f.delete();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void copyFile(String inputPath, String inputFile, String outputPath) {
        try {
            File dir = new File(outputPath);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            // Paths are joined by plain concatenation, so both directories need a trailing
            // separator: "/src/" + "a.jpg" reads /src/a.jpg and writes outputPath + "a.jpg".
            FileInputStream in = new FileInputStream(inputPath + inputFile);
            FileOutputStream out = new FileOutputStream(outputPath + inputFile);

            copyFileStream(in, out);
        } catch (Exception e) {
            Log.e(TAG, "EX: " + e.getLocalizedMessage());
        }

    }

    public static void copyFileStream(InputStream in, OutputStream out) {
        try {
            BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(out);
            // Copies in 4096-byte chunks; read returns -1 at end of stream, and each write passes
            // on only the count just read.
            byte[] buffer = new byte[1024 * 4];
            int read;
            while ((read = in.read(buffer)) != -1) {
                bufferedOutputStream.write(buffer, 0, read);
            }
            in.close();
            // Closing the buffered wrapper flushes its remaining bytes into out before out itself
            // is flushed and closed.
            bufferedOutputStream.close();
            out.flush();
            out.close();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static boolean deleteDirectory(File fileOrDirectory) {
        File[] allContents;

        if (fileOrDirectory.exists()) {
            allContents = fileOrDirectory.listFiles();
            if (allContents != null) {
                for (int i = 0; i < allContents.length; i++) {
                    if (allContents[i].isDirectory()) {
                        deleteDirectory(allContents[i]);
                    } else {
                        allContents[i].delete();
                    }
                }
            }

        }

        // Returns whether the top entry itself was deleted; a missing path gives false, and so
        // does a directory left non-empty by a failed child delete.
        return fileOrDirectory.delete();
    }

}
