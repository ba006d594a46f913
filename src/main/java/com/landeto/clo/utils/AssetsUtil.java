package com.landeto.clo.utils;

import android.app.Activity;
import android.content.Context;

import org.springframework.util.Assert;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AssetsUtil {

    private static final Logger log = LoggerFactory.getLogger(AssetsUtil.class);

    /**
     * Returns a handle to a file in the same directory as the asset.
     *
     * @param context The the application context.
     * @param path    The path to look into.
     * @param which   The name of the file to return.
     * @return A handle to the loaded file
     * @throws IOException           if reading raw resource fails
     * @throws FileNotFoundException if target file cannot be located
     */
    public static File getAssetFile(final Context context,
                                    final String path,
                                    final String which)
            throws IOException {
        Assert.notNull(context);
        Assert.notNull(path);
        Assert.notNull(which);
        log.info("^getAssetFile(context={}, path={}, which={})", context, path, which);

        boolean found = false;
        String assetPath = path;
        // Only direct children of path are listed, so which must be a bare file name, not a nested
        // path.
        String[] assets = context.getAssets().list(path);
        log.debug("Found {} assets for path: {}", assets.length, path);
        for (String assetFile : assets) {
            log.debug("asset: {}", assetFile);
            if (which.equals(assetFile)) {
                found = true;
                // Example: path "books" and which "a.epub" give "books/a.epub".
                assetPath = path + File.separator + which;
                break;
            }
        }

        if (!found) {
            // Here assetPath is still path alone, so the message joins path and which with no
            // separator.
            throw new FileNotFoundException("Could not locate: " + assetPath + which);
        }

        // The copy is stored under which alone, so assets with the same name in different paths
        // share one file.
        File outFile = new File(context.getFilesDir(), which);

        synchronized (AssetsUtil.class) {
            if (!outFile.exists()) {
                log.warn("Could not find file... copying");
                File tmpFile = new File(outFile.getPath() + ".tmp");
                org.apache.commons.io.FileUtils.copyInputStreamToFile(
                        context.getAssets().open(assetPath),
                        tmpFile
                );
                if (!tmpFile.renameTo(outFile)) {
                    throw new IOException("Could not rename " + tmpFile + " to " + outFile);
                }
            } else {
                log.warn("Found file... skipping copy");
            }
        }

        log.info("$getAssetFile(context={}, path={}, which={}) : {}",
                 context,
                 assetPath,
                 which,
                 outFile);
        return outFile;
    }

    /**
     * Returns a handle to a file in the same directory as the asset.
     *
     * @param uiThreadContext UI thread context on which the listener is called.
     * @param path    The path to look into.
     * @param which   The name of the file to return.
     * @param listener Listener to respond upon success or failure.
     */
    public static void getAssetFile(final Activity uiThreadContext,
                                    final String path,
                                    final String which,
                                    final AsyncActionListener<File> listener) {
        // One thread per call with no pooling or cancellation. The listener still fires after the
        // activity has finished.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Runnable onUi;
                try {
                    final File fileOut = AssetsUtil.getAssetFile(
                            uiThreadContext,
                            path,
                            which
                    );
                    onUi = new Runnable() {
                        @Override
                        public void run() {
                            listener.onAsyncActionCompleted(fileOut);
                        }
                    };
                } catch (final IOException e) {
                    e.printStackTrace();
                    onUi = new Runnable() {
                        @Override
                        public void run() {
                            listener.onAsyncActionFailed(e);
                        }
                    };
                }

                uiThreadContext.runOnUiThread(onUi);
            }
        });
        thread.start();
    }

}
