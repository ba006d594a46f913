/*
 * Abstract base activity that acts as the BookDetailFragment binder for downloading and opening
 * assets. A download adds the asset id to downloadingIds, starts the request through
 * CEPAssetManager and records it with AssetUserDAO. Each of the caught exceptions goes to
 * downloadFailed, which marks the wrapper failed and shows a toast. The no-connection and failure
 * paths go through setWrapperNotDownloaded, which resets the wrapper, removes it from the
 * DownloadProgress instance and posts an UpdateWrapperEvent on the bus. Both error toasts share
 * one two-second throttle. openEpub builds or refreshes a cached Book in EPubCache, sets the
 * Firebase and LTI settings, then starts the reader.
 */
package com.landeto.cedmobile.view.activity.base;

import analytics.Analytics;
import analytics.AnalyticsDispatchEvent;
import analytics.AnalyticsEnums;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.landeto.cedmobile.R;
import com.landeto.cedmobile.app.AppConfig;
import com.landeto.cedmobile.controller.bookdetail.DownloadProgress;
import com.landeto.cedmobile.controller.io.net.CEPAssetManager;
import com.landeto.cedmobile.controller.receivers.OnDispatchAnalyticEvent;
import com.landeto.cedmobile.controller.receivers.UpdateWrapperEvent;
import com.landeto.cedmobile.controller.util.DevUtil;
import com.landeto.cedmobile.model.EPubReader.ConnectEdDataSource;
import com.landeto.cedmobile.model.EPubReader.EPubCache;
import com.landeto.cedmobile.model.dao.asset.AssetUserDAO;
import com.landeto.cedmobile.model.exception.NoRegisteredUserException;
import com.landeto.cedmobile.model.mob.AssetDetailWrapper;
import com.landeto.cedmobile.model.mob.Bookbag;
import com.landeto.cedmobile.model.mob.CEPAssetVO;
import com.landeto.cedmobile.model.mob.CEPBookVO;
import com.landeto.cedmobile.view.fragment.bookbag.BookDetailFragment;
import com.landeto.clo.utils.FileUtils;
import com.landeto.downloaderlibrary.utils.BusProvider;
import com.landeto.ePubReader.android.internal.ReaderPreferencesMgr;
import com.landeto.ePubReader.android.launcher.SdkLauncherActivity;
import com.landeto.ePubReader.android.models.Book;
import com.landeto.ePubReader.android.models.DataSourceContainer;
import com.landeto.ePubReader.android.models.EPubDataSource;
import com.landeto.ePubReader.android.models.FirebaseConfig;
import com.landeto.ePubReader.android.models.LTIContext;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import nl.siegmann.epublib.domain.TOCReference;

import oauth.signpost.exception.OAuthException;

public abstract class BaseDownloaderActivity extends BaseFragmentActivity
        implements BookDetailFragment.BookDetailFragmentBinder {
    private static final String LOG_TAG = "BaseDownloaderActivity";
    /**
     * Minimum gap in milliseconds between the throttled toasts.
     */
    private static final long TOAST_INTERVAL = 2 * 1000; //2 seconds
    /**
     * Time in milliseconds of the last throttled toast, shared by notifyUserDownloadFailed and
     * verifyInternetConnection so both count against one window; starting at 0 lets the first
     * toast through.
     */
    private long lastToastShown = 0;
    /**
     * Asset ids passed to download(); created lazily there, so it is null until the first
     * download, and isDownloading and removeFromDownloading treat null as empty.
     */
    protected HashSet<String> downloadingIds;
    /**
     * Book list cached by getBookList; null means it has not been loaded yet.
     */
    protected List<CEPBookVO> mBooks;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Keeps Bookbag's copy of the asset in step with this wrapper's status; does nothing when the
     * wrapper has no asset or Bookbag holds no wrapper for it.
     */
    protected static void syncBookStatusWithBookbag(AssetDetailWrapper wrapper) {
        if (wrapper.asset != null && Bookbag.getWrapper(wrapper.asset) != null)
            Bookbag.getWrapper(wrapper.asset).setStatus(wrapper.getStatus());
    }

    protected static void onAnalyticsDispatchEvent(AnalyticsDispatchEvent event) {
        Analytics.trackEvent(event);
    }

    // BookDetailFragment.BookDetailFragmentBinder
    @Override
    public void notifyUserDownloadFailed(AssetDetailWrapper wrapper, String message) {

        // The toast always shows this resource string; the message argument only decides whether a
        // toast appears at all.
        String error_message = getResources().getString(R.string.alert_dl_failed);
        // The wrapper is reset whether or not a toast is shown.
        setWrapperNotDownloaded(wrapper);
        // No toast when message is null or empty, or when a throttled toast was shown within the
        // last 2 s; e.g. last toast at 10000 ms and now 11500 gives 1500, which is not above 2000,
        // so it is skipped.
        if (!TextUtils.isEmpty(message))
            if (System.currentTimeMillis() - lastToastShown > TOAST_INTERVAL) {
                Toast.makeText(this, error_message, Toast.LENGTH_LONG).show();
                // Recording the show time suppresses further throttled toasts for the next 2 s.
                lastToastShown = System.currentTimeMillis();
            }
    }

    // BookDetailFragment.BookDetailFragmentBinder
    @Override
    public boolean verifyInternetConnection(AssetDetailWrapper wrapper) {

        // When online, returns true without touching the wrapper.
        if (FileUtils.isInternetAvailable(this)) {
            return true;
        }

        String message = getResources().getString(R.string.internet_not_available);
        // When offline the wrapper is reset every time, even if the toast below is suppressed by
        // the throttle.
        setWrapperNotDownloaded(wrapper);

        if (System.currentTimeMillis() - lastToastShown > TOAST_INTERVAL) {
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            lastToastShown = System.currentTimeMillis();
        }

        return false;
    }

    // BookDetailFragment.BookDetailFragmentBinder
    @Override
    public void setWrapperNotDownloaded(AssetDetailWrapper wrapper) {
        // Order of the undo: mark the wrapper, drop its progress view (keyed by destination
        // filename) and its updating-list entry from DownloadProgress, then post NOT_DOWNLOADED on
        // the bus so subscribers refresh their views.
        wrapper.markNotDownloaded();
        DownloadProgress downloadsInProgress = getDownloadsInProgress();
        downloadsInProgress.removeProgressView(wrapper.getDestinationFilename());
        downloadsInProgress.removeWrapperFromUpdatingList(wrapper);
        updateWrapperWithNewStatus(wrapper, AssetDetailWrapper.Status.NOT_DOWNLOADED);
    }

    // BookDetailFragment.BookDetailFragmentBinder
    @Override
    public DownloadProgress getDownloadsInProgress() {
        return DownloadProgress.getInstance();
    }

    // BookDetailFragment.BookDetailFragmentBinder
    @Override
    public List<CEPBookVO> getBookList(boolean forceRefresh) {
        // Reloads from Bookbag only when forced or on the first call; otherwise the cached list is
        // returned as is.
        if (forceRefresh || mBooks == null) {
            mBooks = Bookbag.getBooks(this);
        }
        return mBooks;
    }

    // BookDetailFragment.BookDetailFragmentBinder
    @Override
    public List<CEPBookVO> getBookList(String isbn, boolean forceRefresh) {
        // Refreshes mBooks under the same rule, but the returned list is a fresh Bookbag lookup by
        // isbn on every call, separate from the cache.
        if (forceRefresh || mBooks == null) {
            mBooks = Bookbag.getBooks(this);
        }
        return Bookbag.getBooks(isbn, this);
    }

    // BookDetailFragment.BookDetailFragmentBinder
    @Override
    public void openEpub(List<AssetDetailWrapper> assetsToOpen, CEPBookVO mBook, String assetId, int pgNum, File searchDir, TOCReference tocReference) {
        String rootDir = "";
        // A null or empty list is logged and the reader is not launched.
        if (assetsToOpen == null || assetsToOpen.size() < 1) {
            Log.e(LOG_TAG, "[openEpub] Error: no assets in list (zero chapters)");
            return;
        }
        
        // The first asset's book id and mBook's first CEP asset form a wrapper used only to find
        // the root directory for the search folder; mBook must be non-null with at least one CEP
        // asset, or get(0) throws.
        String bookIdentifier = assetsToOpen.get(0).asset.getBookId();
        CEPAssetVO assetVO = new CEPAssetVO(mBook.getCepAssets().get(0).getiAtlasAsset(), bookIdentifier, assetId);
        AssetDetailWrapper wrapper = new AssetDetailWrapper(assetVO);
        rootDir = wrapper.getAssetDir();

        /* The epub data for your reader should be a List of DataSources. Each datasource
         * represents a single chapter in your book */

        Book book;
        HashMap<String, String> map;
        Context context = getApplicationContext();

        // A cache miss builds one ConnectEdDataSource per asset, in list order (one per chapter),
        // and stores the new Book in EPubCache under both the book id and the asset id.
        if ((book = EPubCache.getBookByAssetId(assetId)) == null) {
            List<EPubDataSource> mDataSources = new ArrayList<>();
            for (int i = 0; i < assetsToOpen.size(); i++) {
                AssetDetailWrapper assetDetailWrapper = assetsToOpen.get(i);
                String downloadUriString = assetDetailWrapper.getDownloadUriString();
                String lAssetId = String.valueOf(assetDetailWrapper.asset.getiAtlasAsset().getAssetID());
                String destinationFilename = assetDetailWrapper.getDestinationFilename();
                File assetDir = new File(assetDetailWrapper.getAssetDir());
                String assetName = assetDetailWrapper.asset.getiAtlasAsset().getAssetName();
                ConnectEdDataSource connectEdDataSource = new ConnectEdDataSource(downloadUriString, assetDir, lAssetId, destinationFilename, assetName, assetDetailWrapper.asset);
                connectEdDataSource.pingDataState(this.getApplicationContext(), lAssetId);
                mDataSources.add(connectEdDataSource);
            }
            // Create Book
            book = new Book(mDataSources);
            // The reader's book identifier is the assetId argument, not the book id.
            book.setBookIdentifier(assetId);
            EPubCache.setBook(bookIdentifier, assetId, book);
        } else {
            // update the cached Book's data sources
            List<DataSourceContainer> dataSources = book.getDataSources();
            // A cache hit reuses the existing data sources and overwrites them position by
            // position, so the cached Book needs at least as many sources as assetsToOpen, each a
            // ConnectEdDataSource, or get(i) or the cast throws.
            for (int i = 0; i < assetsToOpen.size(); i++) {
                AssetDetailWrapper assetDetailWrapper = assetsToOpen.get(i);
                String downloadUriString = assetDetailWrapper.getDownloadUriString();
                String lAssetId = String.valueOf(	assetDetailWrapper.asset.getiAtlasAsset().getAssetID());
                String destinationFilename = assetDetailWrapper.getDestinationFilename();
                File assetDir = new File(assetDetailWrapper.getAssetDir());
                String assetName = assetDetailWrapper.asset.getiAtlasAsset().getAssetName();
                ConnectEdDataSource connectEdDataSource = (ConnectEdDataSource) dataSources.get(i).getDataSource();
                connectEdDataSource.updateAssetData(downloadUriString, assetDir, lAssetId, destinationFilename, assetName);
                connectEdDataSource.pingDataState(this.getApplicationContext(), lAssetId);
            }

        }

        // Manually set search dir
        book.setSearchDir(new File(rootDir + "/" + "search"));

        // Add settings to the preferences manager
        ReaderPreferencesMgr.getInstance().setmContext(context);
        // LTI parameters: session role, server user id and Firebase base URL; the anonymous
        // LTIContext below returns this same map object from getParams.
        map = new HashMap<>();
        map.put("roles", AppConfig.getSessionRoleType());
        map.put("user_id", AppConfig.getServerUserID());
        map.put("firebaseBaseUrl", AppConfig.getEnvironment().getFirebaseBaseUrl());
	    // FirebaseConfig fields are assigned statically on each open, so they apply to the whole
	    // reader, and the token is cleared to null every time.
	    FirebaseConfig.baseURL = AppConfig.getEnvironment().getFirebaseBaseUrl();
	    FirebaseConfig.secret = AppConfig.getEnvironment().getFirebaseSecret();
	    FirebaseConfig.token = null;
        LTIContext ltiContext = new LTIContext() {
            @Override
            public HashMap<String, String> getParams() {
                return map;
            }
        };
        // The LTI context is attached before the launch so the reader receives it with the book.
        book.setLtiContext(ltiContext);

        // Pass along to launch SDK
        SdkLauncherActivity.launch(this, book, "");
    }

    // BookDetailFragment.BookDetailFragmentBinder
    @Override
    public void downloadAsset(AssetDetailWrapper wrapper) {
        // Same path as a download started from the activity itself, including the downloadingIds
        // bookkeeping.
        download(wrapper);
    }

    // BookDetailFragment.BookDetailFragmentBinder
    @Override
    public void runThisOnUiThread(Runnable action) {
        // Null actions are ignored rather than posted to the UI thread.
        if (action != null)
            runOnUiThread(action);
    }

    // BookDetailFragment.BookDetailFragmentBinder
    @Override
    public void finishActivity() {
        finish();
    }

    // BookDetailFragment.BookDetailFragmentBinder
    @Override
    public void sendAssetLaunchBroadcast(AssetDetailWrapper wrapper) {
        Log.d(LOG_TAG, "launch PDF " + wrapper.getStatus() + " " + wrapper.asset.getiAtlasAsset().getAssetName());
        // Receivers must match both the action string and the fully qualified extra key exactly to
        // read the asset.
        Intent i = new Intent("INTENT_ASSET_LAUNCH");
        i.putExtra("com.landeto.cedmobile.controller.bookdetail.BookDownloadEventReceiver.EXTRA_ASSET_ID", wrapper.asset);
        sendBroadcast(i);
    }

    /**
     * Posts the new status on the downloader library's bus; subscribers apply it to their views.
     */
    private void updateWrapperWithNewStatus(AssetDetailWrapper wrapper, AssetDetailWrapper.Status status) {
        BusProvider.getInstance().postEventToBus(
                new UpdateWrapperEvent(wrapper, status));
    }

    private void dispatchAnalyticEvent(AssetDetailWrapper wrapper, AnalyticsEnums.AnalyticsEvent event) {
        BusProvider.getInstance().postEventToBus(
                new OnDispatchAnalyticEvent(wrapper, event));
    }

    protected boolean isDownloading(String assetID) {
        // A null set means no downloads have been started.
        return downloadingIds != null && downloadingIds.contains(assetID);
    }

    protected void removeFromDownloading(String assetID) {
        if (downloadingIds != null && downloadingIds.contains(assetID)) downloadingIds.remove(assetID);
    }

    protected void download(AssetDetailWrapper wrapper) {
        // Created on the first download, so subclasses may see null before then.
        if (downloadingIds == null)
            downloadingIds = new HashSet<>();
        // The id is added before the request is started.
        downloadingIds.add(wrapper.asset.getiAtlasAsset().getAssetID());
        try {
            Log.d(LOG_TAG, "download asset path: " + wrapper.getDestinationFilePath());
            // The AssetUserDAO row is written only when downloadAssetWLib returns without
            // throwing; any caught exception skips it.
            CEPAssetManager.downloadAssetWLib(wrapper, this);

            AssetUserDAO assetUserDAO = new AssetUserDAO(BaseDownloaderActivity.this);
            assetUserDAO.insertDownloading(wrapper.asset);
        } catch (OAuthException oauthError) {
            // Each caught failure is routed to downloadFailed, which logs it, marks the wrapper
            // failed and shows a toast.
            downloadFailed(oauthError, wrapper);
        } catch (NoRegisteredUserException noRegError) {
            downloadFailed(noRegError, wrapper);
        } catch (IOException ioError) {
            downloadFailed(ioError, wrapper);
        } catch (URISyntaxException e) {
            DevUtil.logE(e);
            downloadFailed(e, wrapper);
        } catch (IllegalArgumentException illegalArgsError) {
            // An IllegalArgumentException is handled as the system download manager being
            // disabled: after the failure toast, a dialog offers to open the application settings.
            downloadFailed(illegalArgsError, wrapper);
            alertUserDownloadManagerDisabled();
        }
    }

    /**
     * Unlike setWrapperNotDownloaded, this posts no bus event and leaves DownloadProgress
     * untouched; the wrapper is marked failed, not reset.
     */
    protected void downloadFailed(Exception error, AssetDetailWrapper wrapper) {
        DevUtil.logE(error);
        wrapper.markFailed();
        alertUserCouldNotOpen(wrapper);
    }

    protected void alertUserCouldNotOpen(AssetDetailWrapper wrapper) {
        // The text is the resource prefix joined directly to the asset name, with no separator
        // added here.
        Toast.makeText(this
                , getString(R.string.alert_open_fail_with_title) + wrapper.asset.getiAtlasAsset().getAssetName(),
                Toast.LENGTH_LONG).show();
    }

    protected void alertUserDownloadManagerDisabled() {
        // The positive button opens application settings through appManagerAlertBtn; the negative
        // button has a null listener, so it only closes the dialog.
        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.alert_dl_manager_inactive)
                .setPositiveButton(R.string.alert_dl_manager_inactive_positive, appManagerAlertBtn())
                .setNegativeButton(R.string.alert_dl_manager_inactive_negative, null)
                .create()
                .show();
    }

    protected void alertUserDownloadError(String title) {
        // Title-only dialog whose OK button just dismisses it.
        new MaterialAlertDialogBuilder(this)
                .setTitle(title)
                .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create()
                .show();
    }

    protected DialogInterface.OnClickListener appManagerAlertBtn() {
        return new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // Opens the system application settings in a new task; if no activity handles
                    // the intent, a second dialog is shown instead of letting the exception
                    // escape.
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_SETTINGS);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } catch (ActivityNotFoundException appMgrNotFound) {
                    applicationManagerNotFound();
                }
            }

            private void applicationManagerNotFound() {
                // BaseDownloaderActivity.this is needed because inside the anonymous listener this
                // refers to the listener, not the activity.
                new MaterialAlertDialogBuilder(BaseDownloaderActivity.this)
                        .setTitle(R.string.app_manager_not_found)
                        .setPositiveButton(R.string.alert_dl_manager_inactive_negative, null)
                        .create()
                        .show();
            }
        };
    }

    protected void alertUser(String title, String message) {
        MaterialAlertDialogBuilder materialAlertDialogBuilder = new MaterialAlertDialogBuilder(this);
        materialAlertDialogBuilder.setTitle(title)
                .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        // A null or empty message leaves the dialog with a title only.
        if (!TextUtils.isEmpty(message)) {
            materialAlertDialogBuilder.setMessage(message);
        }

        materialAlertDialogBuilder.create()
                .show();
    }

    protected void alertUserMustClose(String title, String message) {
        MaterialAlertDialogBuilder materialAlertDialogBuilder = new MaterialAlertDialogBuilder(this);
        materialAlertDialogBuilder.setTitle(title)
                .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Unlike alertUser, OK also finishes the activity after dismissing the
                        // dialog.
                        finish();
                    }
                });

        if (!TextUtils.isEmpty(message)) {
            materialAlertDialogBuilder.setMessage(message);
        }

        materialAlertDialogBuilder.create()
                .show();
    }
}
