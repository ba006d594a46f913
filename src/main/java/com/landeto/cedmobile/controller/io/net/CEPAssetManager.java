/*
 * Starts, tracks, deletes, updates and restores book assets on disk, using two download paths.
 * downloadAsset hands a signed request to Android's DownloadManager and records the wrapper in
 * assetDownloads under the returned id. downloadAssetWLib hands a FileAction to the downloader
 * library's DownloadService and records the wrapper in assetDownloadMap under the asset id.
 * Deletion runs on a new thread: each asset folder is moved to a random "_delete" name under the
 * assets directory, then removed, and the wrapper is reset to NOT_DOWNLOADED. Updates move the
 * folder to a "-bak" sibling first and move it back if the new download cannot be started.
 */
package com.landeto.cedmobile.controller.io.net;

import android.accounts.AccountManager;
import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.util.Log;
import android.util.SparseArray;

import com.landeto.cedmobile.app.App;
import com.landeto.cedmobile.app.AppConfig;
import com.landeto.cedmobile.controller.bookdetail.BookDownloadEventReceiver;
import com.landeto.cedmobile.controller.bookdetail.DownloadProgress;
import com.landeto.cedmobile.controller.io.net.iatlas.sync.accounts.AccountUtil;
import com.landeto.cedmobile.controller.io.net.iatlas.sync.iAtlasRestAdapter;
import com.landeto.cedmobile.model.exception.NoRegisteredUserException;
import com.landeto.cedmobile.model.mob.AssetDetailWrapper;
import com.landeto.cedmobile.model.mob.Bookbag;
import com.landeto.cedmobile.model.mob.TaskCompletedListener;
import com.landeto.downloaderlibrary.models.FileAction;
import com.landeto.downloaderlibrary.services.DownloadService;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.exception.OAuthException;

import org.apache.commons.io.FileUtils;

/**
 * This constant-style class is intended to contain all of the helper/utility methods that manage
 * the downloading, replacing and delete-ing of assets from the iAtlas library.
 */
public class CEPAssetManager {

    /**
     * Tag for every log line written by this class.
     */
    private static final String LOG_TAG = CEPAssetManager.class.getSimpleName();
    /**
     * Wrappers of DownloadManager downloads, keyed by the download id cast to int; reads and
     * writes here take no lock.
     */
    public static SparseArray<AssetDetailWrapper> assetDownloads = new SparseArray<>();
    /**
     * Wrappers of downloader-library downloads, keyed by asset id; most accesses synchronize on
     * this map itself because deleteAssetsWLib changes it from a worker thread.
     */
    public static HashMap<String, AssetDetailWrapper> assetDownloadMap = new HashMap<>();

    /**
     * Logs the asset ids currently in assetDownloadMap as one space-separated line.
     */
    public static void debugDisplayDLMap() {
        StringBuilder builder = new StringBuilder();
        builder.append("Keys: ");
        for (String key : assetDownloadMap.keySet()) {
            builder.append(key);
            builder.append(" ");
        }

        Log.d(LOG_TAG, "[debugDisplayDLMap] " + builder.toString());
    }

    /**
     * Signs the asset URL with the OAuth consumer, adds session headers, enqueues it with
     * DownloadManager and registers the returned id with this class, the wrapper and
     * DownloadProgress.
     */
    public static void downloadAsset(AssetDetailWrapper wrapper, Context context)
            throws OAuthException, NoRegisteredUserException, IOException,
            URISyntaxException, IllegalArgumentException {


        OAuthConsumer consumer = iAtlasRestAdapter.getOAuthConsumer();
        // sign returns the URL with the OAuth parameters added; that signed string is what gets
        // downloaded.
        String signedUrlToDownload = consumer.sign(wrapper.getDownloadUriString());
        Log.d(LOG_TAG, "Downloading: " + signedUrlToDownload);

        Uri uri = Uri.parse(signedUrlToDownload);
        DownloadManager.Request req = new DownloadManager.Request(uri);

        // A null type places the file directly in the app's external files directory under the
        // wrapper's destination filename.
        req.setDestinationInExternalFilesDir(App.getContext(), null, wrapper.getDestinationFilename());

        // Deletes any file already present under that name in the assets directory before the
        // request is enqueued.
        cleanupFile(wrapper.getDestinationFilename());

        Map<String, List<String>> cookies = iAtlasRestAdapter.getCookies(iAtlasRestAdapter.getEndpoint());
        // Only the first value of the Cookie header is sent; with no cookies the request still
        // goes out and an error is logged.
        if (cookies.get("Cookie") != null) {
            req.addRequestHeader("Cookie", cookies.get("Cookie").get(0));
            Log.d(LOG_TAG, cookies.toString());
        } else {
            Log.e(LOG_TAG, "Cookies were null...");
        }

        AccountManager am = AccountManager.get(App.getContext());
        // The session id comes from the account's user data; when it is null no JSESSIONID header
        // is added.
        String sessionID = am.getUserData(AccountUtil.getAccount(), "PARAM_SESSION_ID");
        if (sessionID != null) {
            req.addRequestHeader("JSESSIONID", sessionID);
        }

        // The (int) cast below keeps the low 32 bits of this id, the same key that
        // removeDownloadingAssets and deleteAssets compute later.
        long downloadId = BookDownloadEventReceiver.downloadManager.enqueue(req);

        assetDownloads.append((int) downloadId, wrapper);
        wrapper.setDownloadId(downloadId);
        String assetID = wrapper.asset.getiAtlasAsset().getAssetID();
        DownloadProgress downloadProgress = DownloadProgress.getInstance();
        // Clearing the canceling mark before adding the wrapper as updating keeps a previously
        // canceled wrapper from being treated as canceled again.
        downloadProgress.removeCancelingWrapper(wrapper);
        downloadProgress.addDownloadId(assetID, downloadId);
        downloadProgress.addUpdatingWrapper(wrapper);
        // Mark the asset as downloading in the bookbag
        Bookbag.getWrapper(wrapper.asset).markDownloading();
    }


    /**
     * Library variant of downloadAsset: builds a DOWNLOAD FileAction for the signed URL and
     * destination path, registers the wrapper, then starts DownloadService.
     */
    public static void downloadAssetWLib(AssetDetailWrapper wrapper, Context context)
            throws OAuthException, NoRegisteredUserException, IOException,
            URISyntaxException, IllegalArgumentException {


        OAuthConsumer consumer = iAtlasRestAdapter.getOAuthConsumer();
        String signedUrlToDownload = consumer.sign(wrapper.getDownloadUriString());

        String destinationFilePath = wrapper.getDestinationFilePath();

        String assetID = wrapper.asset.getiAtlasAsset().getAssetID();

        cleanupFile(destinationFilePath);

        FileAction action = new FileAction(assetID, signedUrlToDownload, destinationFilePath,
                FileAction.FileActionType.DOWNLOAD, null);

        // The entry is stored before the service starts, so isDownloadingAsset already returns
        // true while the download runs.
        synchronized (assetDownloadMap) {
            assetDownloadMap.put(assetID, wrapper);
        }

        DownloadProgress downloadProgress = DownloadProgress.getInstance();
        downloadProgress.removeCancelingWrapper(wrapper);
        downloadProgress.addUpdatingWrapper(wrapper);

        // Mark the asset as downloading in the bookbag
        if (Bookbag.getWrapper(wrapper.asset) != null)
            Bookbag.getWrapper(wrapper.asset).markDownloading();

        // Started last, after the map, DownloadProgress and Bookbag already show the asset as
        // downloading.
        DownloadService.startActionRun(context, assetID, action, false);
    }

    /**
     * Records a DownloadManager id for a wrapper in both assetDownloads and the wrapper itself.
     */
    public static void addCurrentlyDownloading(int downloadId, AssetDetailWrapper wrapper) {
        assetDownloads.append(downloadId, wrapper);
        wrapper.setDownloadId(downloadId);
    }

    /**
     * True from downloadAssetWLib until deleteAssetsWLib or removeDownloadingAssets removes the
     * asset id.
     */
    public static boolean isDownloadingAsset(String assetId) {

        synchronized (assetDownloadMap) {
            return assetDownloadMap.containsKey(assetId);
        }
    }

    /**
     * Returns null when the asset id has no entry.
     */
    public static AssetDetailWrapper getDownloadingAsset(String assetId) {

        synchronized (assetDownloadMap) {
            return assetDownloadMap.get(assetId);
        }
    }

    /**
     * Runs on a new thread: cancels each asset's library download and unzip, optionally removes
     * its folder, drops it from assetDownloadMap and resets the wrapper, then reports true.
     */
    public static void deleteAssetsWLib(final Vector<AssetDetailWrapper> deletedAssets, final boolean deletePhysicalFile,
                                        final TaskCompletedListener<Boolean> result) {

        new Thread(new Runnable() {

            // Suffix added to the random folder name that an asset is moved to before deletion.
            final String MARKED_DELETED  = "_delete";
            @Override
            public void run() {
                // Cultivate a list of the NEW file names to delete
                File[] deleteFileList = new File[deletedAssets.size()];
                // deleteFileList has one slot per asset; a slot stays null when files are kept or
                // the move fails, and cleanupFiles skips nulls.
                for (int i = 0; i < deletedAssets.size(); i++) {
                    AssetDetailWrapper assetDetailWrapper = deletedAssets.get(i);
                    String assetID = assetDetailWrapper.asset.getiAtlasAsset().getAssetID();

                    Context context = App.getContext();
                    //cancel any current download or unzip of this asset
                    DownloadService.startActionCancel(context, assetID,
                            new FileAction(assetID, null, null, FileAction.FileActionType.DOWNLOAD, null));
                    // Both kinds are cancelled because the asset may be in either the download
                    // phase or the unzip phase.
                    DownloadService.startActionCancel(context, assetID,
                            new FileAction(assetID, null, null, FileAction.FileActionType.UNZIP, null));


                    // Moving the folder to a fresh UUID name frees the asset's own directory at
                    // once, and the random name keeps folders from separate deletions apart.
                    String filename = AppConfig.getAssetsDir() + File.separator + UUID.randomUUID() + MARKED_DELETED;
                    if (deletePhysicalFile) {
                        Log.d(LOG_TAG, "We're going to remove the pyhysical files from the device");
                        // moveAssetToLocation also returns true when the asset folder does not
                        // exist, so the slot can point at a missing path that deleteQuietly simply
                        // ignores.
                        if (moveAssetToLocation(assetDetailWrapper, filename)) {
                            File file = new File(filename);
                            deleteFileList[i] = file;
                        }

                        // Runs inside the loop over the whole array, so each folder is removed in
                        // the iteration that moved it; slots from earlier iterations are already
                        // gone.
                        cleanupFiles(deleteFileList);
                    }
                    synchronized (assetDownloadMap) {
                        assetDownloadMap.remove(assetID);
                    }
                    assetDetailWrapper.setAssetFileData(null);
                    assetDetailWrapper.setStatus(AssetDetailWrapper.Status.NOT_DOWNLOADED);

                }

                // result may be null; when set, it is called on the worker thread and always with
                // true.
                if (result != null) {
                    result.onTaskCompleted(true);
                }

            }
        }).start();

    }

    /**
     * Synchronously forgets a DownloadManager download: removes both registry entries, resets the
     * wrapper and removes the download from DownloadManager, which also cancels it if still
     * running.
     */
    public static void removeDownloadingAssets(AssetDetailWrapper deletedWrapper) {

        assetDownloads.delete((int) deletedWrapper.getDownloadId());
        assetDownloadMap.remove(deletedWrapper.asset.getiAtlasAsset().getAssetID());
        deletedWrapper.setAssetFileData(null);
        deletedWrapper.setStatus(AssetDetailWrapper.Status.NOT_DOWNLOADED);

        BookDownloadEventReceiver.downloadManager.remove(deletedWrapper.getDownloadId());

    }


    /**
     * DownloadManager variant of deleteAssetsWLib: every asset folder is moved and then deleted,
     * and result must be non-null because it is called unconditionally.
     */
    public static void deleteAssets(final Vector<AssetDetailWrapper> deletedAssets,
                                    final TaskCompletedListener<Boolean> result) {

        new Thread(new Runnable() {

            final String MARKED_DELETED  = "_delete";
            @Override
            public void run() {
                // Cultivate a list of the NEW file names to delete
                File[] deleteFileList = new File[deletedAssets.size()];
                for (int i = 0; i < deletedAssets.size(); i++) {
                    AssetDetailWrapper assetDetailWrapper = deletedAssets.get(i);
                    // Removing the download first stops DownloadManager from writing into the
                    // folder that is about to be moved.
                    BookDownloadEventReceiver.downloadManager.remove(assetDetailWrapper.getDownloadId());

                    String filename = AppConfig.getAssetsDir() + File.separator + UUID.randomUUID() + MARKED_DELETED;
                    // The result is ignored, so every slot gets a File; deleteQuietly tolerates
                    // paths that were never created.
                    moveAssetToLocation(assetDetailWrapper, filename);

                    File file = new File(filename);
                    deleteFileList[i] = file;

                    // Uses the same int cast as downloadAsset so the key matches the one stored at
                    // enqueue time.
                    assetDownloads.delete((int) assetDetailWrapper.getDownloadId());
                    assetDetailWrapper.setAssetFileData(null);
                    assetDetailWrapper.setStatus(AssetDetailWrapper.Status.NOT_DOWNLOADED);

                }

                // One cleanup pass after the loop deletes all moved folders.
                cleanupFiles(deleteFileList);
                result.onTaskCompleted(true);
            }
        }).start();

    }

    /**
     * Moves the current asset folder to its backup and, only if that succeeds, starts a fresh
     * library download; a failed move returns without downloading.
     */
    public static void updateAssetWLib(AssetDetailWrapper assetDetailWrapper, Context context) {
        if (moveAssetToLocation(assetDetailWrapper, backupFolderForAsset(assetDetailWrapper))) {
            // download new file to start update
            try {
                CEPAssetManager.downloadAssetWLib(assetDetailWrapper, context);
            } catch (IllegalArgumentException e) {
                // On any failure to start the download, the backup is moved back to the wrapper's
                // asset directory.
                restoreAssetFromBackup(assetDetailWrapper);
                e.printStackTrace();
            } catch (OAuthException e) {
                restoreAssetFromBackup(assetDetailWrapper);
                e.printStackTrace();
            } catch (NoRegisteredUserException e) {
                restoreAssetFromBackup(assetDetailWrapper);
                e.printStackTrace();
            } catch (IOException e) {
                restoreAssetFromBackup(assetDetailWrapper);
                e.printStackTrace();
            } catch (URISyntaxException e) {
                restoreAssetFromBackup(assetDetailWrapper);
                e.printStackTrace();
            }
        }
    }

    /**
     * The backup is a sibling of the asset folder, for example ".../assets/42" gives
     * ".../assets/42-bak".
     */
    private static String backupFolderForAsset(AssetDetailWrapper wrapper) {
        return wrapper.getAssetDir() + "-bak";
    }

    /**
     * Moves the wrapper's asset folder to destinationFilename, returning false only on an
     * IOException; a missing asset folder counts as success with nothing moved.
     */
    private static boolean moveAssetToLocation(AssetDetailWrapper assetDetailWrapper, String destinationFilename) {
        boolean filesMoved = false;
        File asset = new File(assetDetailWrapper.getAssetDir());
        try {
            if (asset.exists()) {
                File destinationPath = new File(destinationFilename);
                if (destinationPath.exists()) {
                    // An existing destination is deleted first because FileUtils.moveDirectory
                    // throws when the destination already exists.
                    FileUtils.deleteDirectory(destinationPath);
                }
                FileUtils.moveDirectory(asset, destinationPath);
            }

            filesMoved = true;
        } catch (IOException e) {
            e.printStackTrace();
            filesMoved = false;
        }

        return filesMoved;
    }

    /**
     * backup file is associated with a given asset, so it's just the asset directory name with the backup
     * extension appended
     */
    public static void deleteBackupFolderForAsset(AssetDetailWrapper wrapper) {
        // Resolved from the wrapper's asset folder the same way as in backupFolderForAsset.
        File deleteFile = new File(backupFolderForAsset(wrapper));
        if (deleteFile.exists()) {
            // deleteQuietly removes the backup folder together with any files it still holds.
            FileUtils.deleteQuietly(deleteFile);
        }
    }

    /**
     * Renames the "-bak" folder back to the asset folder; returns false when no backup exists or
     * the rename fails.
     */
    public static boolean restoreAssetFromBackup(AssetDetailWrapper assetDetailWrapper) {
        boolean success = false;
        File backup = new File(backupFolderForAsset(assetDetailWrapper));

        if (backup.exists()) {
            File asset = new File(assetDetailWrapper.getAssetDir());
            success = backup.renameTo(asset);

            if (success) {
                deleteBackupFolderForAsset(assetDetailWrapper);
            }
        }

        return success;
    }


    /**
     * Resolves filename against the assets directory and deletes it if present; File.delete leaves
     * a non-empty directory in place.
     */
    private static void cleanupFile(String filename) {

        String destinationFilePath = AppConfig.getAssetsDir() + File.separator + filename;
        File destinationFile = new File(destinationFilePath);

        if (destinationFile.exists()) {
            destinationFile.delete();
        }
    }

    /**
     * Deletes each non-null file or folder recursively; deleteQuietly reports failures by its
     * return value, which is ignored here.
     */
    private static void cleanupFiles(File[] files) {

        for (File file : files) {
            // note that file could be null, because not every asset gets an update
            // and some assets might have encountered an error
            if (file != null) {
                FileUtils.deleteQuietly(file);
            }
        }
    }

    /**
     * Looks up the id of a running download in Android's DownloadManager by the name of the file it writes to.
     *
     * @param dotFileName name of file that is being downloaded
     * @return ID of download indicated by {@code dotFileName}, as reported by Android's downloadManager, or 0
     */
    public static long getDownloadIdForPath(String dotFileName) {
        // Returns the id of a running DownloadManager download whose local file name matches
        // dotFileName, or 0 when none matches, the cursor is null or the query throws
        // SQLiteException; finally closes the cursor even after the early return.
        Cursor c = null;

        try {
            DownloadManager dm = (DownloadManager) App.getContext().getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterByStatus(DownloadManager.STATUS_RUNNING);

            c = dm.query(query);
            if (c != null) {
                while (c.moveToNext()) {
                    // getColumnIndexOrThrow throws IllegalArgumentException for a missing column,
                    // which the catch below does not handle.
                    int idIdx = c.getColumnIndexOrThrow(DownloadManager.COLUMN_ID);
                    int fileIdx = c.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_FILENAME);
                    long downloadId = c.getLong(idIdx);
                    String storedPathForId = c.getString(fileIdx);
                    if (storedPathForId != null) {
                        // Keeps the text after the last slash, for example ".../files/.abc.zip"
                        // gives ".abc.zip"; with no slash, lastIndexOf gives -1 and the whole
                        // string is used.
                        String downloadedDotFileName = storedPathForId.substring(storedPathForId.lastIndexOf("/") + 1);

                        if (dotFileName.equals(downloadedDotFileName)) {
                            return downloadId;
                        }
                    }
                }
            }

        } catch (SQLiteException sqle) {
            Log.e(LOG_TAG, "SQLiteException " + sqle.getMessage());
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return 0;
    }

}
