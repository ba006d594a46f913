/*
 * Shows one book's assets in an expandable list and turns taps, long presses and bus events into
 * downloads, launches, cancels and deletes. configureBook groups the book's assets into
 * BookDetailVO parents, with chapter assets under them, and setAssetList hands that list to a new
 * adapter. The list's click, long-press and expand listeners then route the chosen wrapper through
 * onDownloadableClick, checkStatus and the session check to the host's downloadAsset call, or to
 * one of the reader launchers. The host activity must implement BookDetailFragmentBinder, because
 * onAttach casts it. onResume registers the bus and the launch receiver and posts the setup, and
 * onPause undoes both registrations, so bus events reach this fragment only while it is resumed.
 * Download state is kept on AssetDetailWrapper objects, on their Bookbag copies and in the host's
 * DownloadProgress, and most status changes update all three.
 */
package com.landeto.cedmobile.view.fragment.bookbag;

import analytics.Analytics;
import analytics.AnalyticsDispatchEvent;
import analytics.AnalyticsEnums;

import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupMenu;

import androidx.fragment.app.Fragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.hurix.kitaboo.bookplayer.bookshelf.interfaces.ICrossBookAppDAO;
import com.hurix.kitaboo.bookplayer.factory.BookFactory;
import com.landeto.PdfLaunchParams;
import com.landeto.cedmobile.R;
import com.landeto.cedmobile.app.App;
import com.landeto.cedmobile.app.AppConfig;
import com.landeto.cedmobile.controller.FileSystemListener.FileSystemChangesListener;
import com.landeto.cedmobile.controller.bookdetail.BookDetailController;
import com.landeto.cedmobile.controller.bookdetail.BookDownloadEventReceiver;
import com.landeto.cedmobile.controller.bookdetail.DownloadProgress;
import com.landeto.cedmobile.controller.io.net.CEPAssetManager;
import com.landeto.cedmobile.controller.io.net.iatlas.sync.BookUpdateReceiver;
import com.landeto.cedmobile.controller.io.net.iatlas.sync.ResourceRestUtils;
import com.landeto.cedmobile.controller.io.net.iatlas.sync.accounts.AccountUtil;
import com.landeto.cedmobile.controller.io.net.iatlas.sync.iAtlasRestAdapter;
import com.landeto.cedmobile.controller.receivers.MessageFailedDownloadEvent;
import com.landeto.cedmobile.controller.receivers.OnDispatchAnalyticEvent;
import com.landeto.cedmobile.controller.receivers.UpdateWrapperEvent;
import com.landeto.cedmobile.controller.resources.ResourceControllerJ;
import com.landeto.cedmobile.controller.util.AnalyticUtils;
import com.landeto.cedmobile.controller.util.BookFileUtil;
import com.landeto.cedmobile.controller.util.DevUtil;
import com.landeto.cedmobile.controller.util.DisplayUtil;
import com.landeto.cedmobile.controller.util.FileUtil;
import com.landeto.cedmobile.controller.util.PermissionUtil;
import com.landeto.cedmobile.controller.util.auth.AuthUtil;
import com.landeto.cedmobile.controller.util.auth.AuthenticationCallbacks;
import com.landeto.cedmobile.events.CEPAssetDownloadProgressEvent;
import com.landeto.cedmobile.events.CEPAssetUnzipProgressEvent;
import com.landeto.cedmobile.model.EPubReader.ConnectEdDataSource;
import com.landeto.cedmobile.model.EPubReader.EPubCache;
import com.landeto.cedmobile.model.EPubReader.SectionHeaderTitle;
import com.landeto.cedmobile.model.EPubReader.SupportingLink;
import com.landeto.cedmobile.model.dao.asset.AssetDAO;
import com.landeto.cedmobile.model.dao.asset.AssetUserDAO;
import com.landeto.cedmobile.model.exception.NoRegisteredUserException;
import com.landeto.cedmobile.model.mob.AssetDetailWrapper;
import com.landeto.cedmobile.model.mob.BookDetailVO;
import com.landeto.cedmobile.model.mob.Bookbag;
import com.landeto.cedmobile.model.mob.CEPAssetVO;
import com.landeto.cedmobile.model.mob.CEPBookVO;
import com.landeto.cedmobile.model.mob.SupportedAssetFileType;
import com.landeto.cedmobile.model.mob.TaskCompletedListener;
import com.landeto.cedmobile.model.mob.lastpage.AssetHistory;
import com.landeto.cedmobile.model.ottoEvents.ResourceResultEvent;
import com.landeto.cedmobile.view.activity.LoginActivity;
import com.landeto.cedmobile.view.activity.html5bookreader.Html5BookReader;
import com.landeto.cedmobile.view.activity.hurix.EBookReaderActivity;
import com.landeto.cedmobile.view.activity.pdf.radaee.PDFActivity;
import com.landeto.cedmobile.view.activity.resources.ResourceDirectoryActivity;
import com.landeto.cedmobile.view.adapter.bookdetail.ExpandableBookDetailListAdapter;
import com.landeto.cedmobile.view.adapter.bookdetail.ExpandableBookDetailListAdapterListener;
import com.landeto.clo.utils.FileUtils;
import com.landeto.downloaderlibrary.events.DownloadUnauthorizedEvent;
import com.landeto.downloaderlibrary.models.FileAction;
import com.landeto.downloaderlibrary.services.DownloadService;
import com.landeto.downloaderlibrary.utils.BusProvider;
import com.landeto.ePubReader.android.models.Book;
import com.landeto.iatlasretro.service.AssetService;
import com.landeto.iatlasretro.service.ServiceConstants;
import com.landeto.iatlasretro.service.SessionService;
import com.landeto.mobileiatlasvos.service.iatlas.AssetVO;
import com.landeto.mobileiatlasvos.service.iatlas.BookVO;
import com.landeto.mobileiatlasvos.service.iatlas.SessionVO;
import com.landeto.mobileiatlasvos.service.iatlas.exception.UnauthorizedException;
import com.mikhaellopez.circularprogressbar.CircularProgressBar;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import nl.siegmann.epublib.domain.TOCReference;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class BookDetailFragment extends Fragment {

    /**
     * Simple interface to wrap callback hell with runnables.
     */
    public interface SessionVerifyDlCallback {
        /**
         * Called when the asset may be downloaded: after a good session, after a successful
         * re-login, or after a session failure that is neither unauthorized nor a network error.
         */
        void download(AssetDetailWrapper selection);

        /**
         * Called only for SSO users whose re-login was rejected as unauthorized, with that
         * exception's message.
         */
        void downloadFailed(AssetDetailWrapper selection, String message);
    }

    /**
     * Cancels one wrapper's files off the main thread: delete runs with excludeDelete set, and the
     * status and overlay are reset only once it returns.
     */
    private class CallCancelDownloadTask extends AsyncTask<Void, Void, Void> {
        int groupPosition;
        AssetDetailWrapper deleteCandidate;

        CallCancelDownloadTask(int groupPosition, AssetDetailWrapper assetDetailWrapper) {
            this.groupPosition = groupPosition;
            this.deleteCandidate = assetDetailWrapper;
        }

        /**
         * With excludeDelete true, delete never takes its chapter-cancel branch, so only this
         * wrapper is handled, and deleteAssetsWLib is passed false.
         */
        protected Void doInBackground(Void... params) {
            delete(deleteCandidate, groupPosition, true);
            return null;
        }


        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Only mark the asset as not_downloaded after we've deleted all files.
            getBookListAdapter().updateWrapperWithNewStatus(deleteCandidate, AssetDetailWrapper.Status.NOT_DOWNLOADED);

            // Hides the progress overlay that callCancelDownload showed before it started this
            // task.
            progressView.setVisibility(View.GONE);
        }
    }

    /**
     * Handles the session check for a selected asset: downloads it when the session is valid,
     * re-authenticates first when the session is unauthorized.
     */
    private static class SessionServiceCallback implements Callback<SessionVO> {
        private SessionVerifyDlCallback delegate;
        private AssetDetailWrapper target;
        private Context context;

        /**
         * The context is kept only for kickToLogin's dialog, which needs it to build the alert and
         * to start the login screen.
         */
        SessionServiceCallback(Context context, AssetDetailWrapper target, SessionVerifyDlCallback delegate) {
            this.context = context;
            this.target = target;
            this.delegate = delegate;
        }

        @Override
        public void success(SessionVO sessionVO, Response response) {
            // Any successful session response lets the download start. The returned SessionVO is
            // not examined.
            delegate.download(target);
        }

        /**
         * Three outcomes: an auth failure tries a silent re-login, a network error resets the
         * target, and any other error still downloads.
         */
        @Override
        public void failure(RetrofitError retroError) {
            Log.d(LOG_TAG, "[verifySessionAndDownloadAsync] failed download...");

            if (unauthorized(retroError)) {
                BookDetailFragment.reauthenticate(new TaskCompletedListener<Exception>() {
                    @Override
                    public void onTaskCompleted(Exception e) {
                        // A null exception means the re-login succeeded. A non-null exception that
                        // is not an auth failure matches neither branch, so the target is left as
                        // it is.
                        if (e == null) {
                            // Reauth was successful, try downloading again.
                            delegate.download(target);

                            Analytics.trackEvent(
                                    new AnalyticsDispatchEvent(
                                            AnalyticsEnums.AnalyticsEvent.USER_SESSION_AUTO_LOGIN,
                                            "",
                                            null
                                    )
                            );
                        } else if (unauthorized(e)) {
                            // We failed to re-authenticate and believe that they should NOT see this asset.
                            DownloadProgress.getInstance().addCancelingWrapper(target);
                            // Both the Bookbag's wrapper for this asset and the target passed in
                            // are marked, so the bookbag and this screen agree on the state.
                            Bookbag.getWrapper(target.asset).markNotDownloaded();
                            target.markNotDownloaded();

                            Log.d(LOG_TAG, "[reauthenticate.onTaskCompleted] reauth failed... deciding what to do");

                            // Non-SSO users are sent back to login; SSO users get the download marked as failed.
                            if (!AuthUtil.isSSOUser()) {
                                kickToLogin(context);
                            } else {
                                delegate.downloadFailed(target, e.getMessage());
                                target.markNotDownloaded();
                                target.setLastUpdated(System.currentTimeMillis());
                                FileSystemChangesListener.syncBookStatusWithBookbag(target);
                                // The unauthorized event is posted on the shared bus, keyed by the
                                // asset ID, for other subscribers to react to.
                                String productId = target.asset.getiAtlasAsset().getAssetID();
                                BusProvider.getInstance().getBus().post(new DownloadUnauthorizedEvent(productId));
                            }
                        }
                    }
                });
            } else if (retroError.isNetworkError()) {
                // No network: don't allow the download.

                // reset anything that was setup previously to the download.
                target.markNotDownloaded();
                // Refreshing lastUpdated restarts the throttle window that updateAssetIndicator
                // measures from.
                target.setLastUpdated(System.currentTimeMillis());
                FileSystemChangesListener.syncBookStatusWithBookbag(target);
            } else {
                delegate.download(target);

                // Any other failure still lets the download go ahead, and it is tracked.
                String title = target.asset.getiAtlasAsset().getAssetNameAlternate();

                onAnalyticsDispatchEvent(
                        new AnalyticsDispatchEvent(
                                AnalyticsEnums.AnalyticsEvent.MOBILE_BOOKS_DOWNLOAD,
                                title,
                                null
                        )
                );
            }
        }

        /**
         * Re-login failures arrive either as a RetrofitError from onAuthFailure or as the
         * NoRegisteredUserException that reauthenticate catches, so both kinds are tested.
         */
        private boolean unauthorized(Exception e) {
            if (e instanceof RetrofitError) {
                return unauthorized((RetrofitError) e);
            } else {
                return (e instanceof NoRegisteredUserException);
            }
        }

        private boolean unauthorized(RetrofitError retrofitError) {
            // An error counts as unauthorized on an HTTP 401 status, or when its cause is an
            // UnauthorizedException even without a 401.
            return statusWas401(retrofitError) || retrofitError.getCause() instanceof UnauthorizedException;
        }

        private boolean statusWas401(RetrofitError retroError) {
            // The null checks are needed because a Retrofit network error carries no HTTP
            // response.
            return retroError != null && retroError.getResponse() != null &&
                    401 == retroError.getResponse().getStatus();
        }
    }

    private static final String LOG_TAG = "BookDetailFragment";
    public static final String FRAGMENT_TAG = "BookDetailFragment";
    /**
     * Bundle key for the serialized CEPBookVO. configureBook reads it from the arguments, and
     * onSaveInstanceState writes it.
     */
    public static final String ARG_BOOK = "ARG_BOOK";
    public static final String ARG_UPDATING_ASSETS = "ARG_UPDATING_ASSETS";
    public static final String ARG_ASSET_DETAIL_WRAPPERS = "ARG_ASSET_DETAIL_WRAPPERS";

    /**
     * An asset with this group code becomes an epub parent. Its group click opens its first
     * chapter instead of expanding.
     */
    private static final String EPUB_METADATA_GROUP_CODE = "F";
    /**
     * An asset with this group code is a chapter and is attached to the current parent instead of
     * becoming a group of its own.
     */
    private static final String CHAPTER_BASED_GROUP_CODE = "E";
    private final static int ASSET_LIST_GROUP_ID = 671990;

    /** Poll interval of UI updates waiting for download progress. */
    private static final long UPDATE_INTERVAL = 100;
    private static final long TOAST_INTERVAL = 2000;

    private BookUpdateReceiver bookUpdateReceiver;

    /**
     * Set from the fragment arguments by configureBook on every resume. Its asset list and book
     * record feed the groups, supporting links and launches.
     */
    private CEPBookVO bookToDisplay;

    /**
     * Parents and their list of child assets.
     */
    private List<BookDetailVO> bookParents;

    /**
     * Supporting links to media
     */
    private List<SupportingLink> supportingLinks;

    /** Handles asset details */
    private ExpandableListView bookAssetList;

    /** Handles progress bar until the app loads data */
    private FrameLayout progressView;

    /**
     * Set in onAttach when the context is an Activity. The launch receiver is registered on it and
     * dialogs are built from it.
     */
    private Activity activity;
    /**
     * Resource library ID from BookFileUtil. It is sent as an extra when a supporting link group
     * opens ResourceDirectoryActivity.
     */
    private String mLibraryId = null;

    /**
     * The dialog strings are loaded once in onViewCreated from resources and reused by the retry,
     * cancel and delete prompts.
     */
    private String retryDialogTitle;
    private String retryDialogMsg;
    private String retryBtnPositive;
    private String retryBtnNegative;
    private String cancelDialogTitle;
    private String cancelDialogMsg;
    private String cancelDialogPositive;
    private String cancelDialogNegative;
    /**
     * Stops launchChapterBookReader from opening more than one reader per resume. onResume clears
     * it.
     */
    private boolean isBookLaunched = false;
    /**
     * On a tablet a parent row downloads or launches directly, while on a phone it expands to show
     * its chapters.
     */
    private boolean isDeviceTablet = false;
    private boolean loginErrorFound = false;

    /**
     * -1 means no group is expanded. The expand listener uses it to keep at most one group open,
     * and collapseGroup resets it.
     */
    private int lastExpandedPosition = -1;
    private long lastToastShown = 0L;

    /**
     * Allows user modification :: long press :: to trigger downloaded asset deletion.
     */
    private AdapterView.OnItemLongClickListener assetItemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> list, View view, int position, long id) {
            AssetDetailWrapper deleteCandidate = null;

            Book book = null;
            boolean isChildBook = false;
            int groupPosition = -1;

            // The id is read as a packed position: its type tells a group row from a child row,
            // and it also yields the group and child indexes.
            int type = ExpandableListView.getPackedPositionType(id);

            // Supporting links can't be deleted
            if (type == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
                groupPosition = ExpandableListView.getPackedPositionGroup(id);
                Object object = getBookListAdapter().getGroup(groupPosition);

                if (object instanceof SupportingLink) {
                    return true;
                }

                // Null when the group is a section header or a placeholder that is not a
                // BookDetailVO. The long press is then consumed with no action.
                BookDetailVO bookDetailVO = getBookParentAtIndex(groupPosition);

                if (bookDetailVO == null) {
                    return true;
                }

                deleteCandidate = bookDetailVO.getParentBook();
            } else if (ExpandableListView.PACKED_POSITION_TYPE_CHILD == type) {
                isChildBook = true;
                int childPosition = ExpandableListView.getPackedPositionChild(id);
                groupPosition = ExpandableListView.getPackedPositionGroup(id);

                BookDetailVO detailVO = getBookParentAtIndex(groupPosition);

                if (detailVO != null) {
                    deleteCandidate = detailVO.getChapterAssets().get(childPosition);
                }
            }

            // The parent is looked up again to get its root asset ID. If the epub cache holds a
            // book under that ID, the epub delete prompt replaces the menu below.
            BookDetailVO selectedBook = getBookParentAtIndex(groupPosition);

            String bookId = null;
            if (selectedBook != null) {
                bookId = selectedBook.getRootAssetId();

                if (!TextUtils.isEmpty(bookId)) {
                    book = EPubCache.getBookByAssetId(bookId);
                }
            }

            // Delete if it's book for epub
            if (book != null) {
                promptUserReallyDelete(bookId);

                return true;
            }

            // get the parent
            BookDetailVO bookDetailVO = getBookParentAtIndex(groupPosition);

            // selection is downloaded, or it is a parent book with chapters
            if (deleteCandidate.isDownloaded() || !isChildBook && (bookDetailVO != null && bookDetailVO.hasChapterAssets())) {
                PopupMenu popup = new PopupMenu(BookDetailFragment.this.getActivity(), view);

                popup.inflate(R.menu.delete_book);
                // Final copies, because the menu callback is an anonymous class that runs later.
                final AssetDetailWrapper finalDeleteCandidate = deleteCandidate;
                final int finalGroupPosition = groupPosition;
                final boolean finalIsChildBook = isChildBook;

                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        promptUserReallyDelete(finalDeleteCandidate, finalGroupPosition, finalIsChildBook);
                        return true;
                    }
                });

                popup.show();
            }

            // A downloading parent row also gets the cancel prompt, while a child row does not.
            // The popup above may already be showing.
            if (deleteCandidate.getStatus() == AssetDetailWrapper.Status.DOWNLOADING) {
                if (isChildBook == false) {
                    promptUserToCancel(deleteCandidate, groupPosition);
                }
            }

            // Returning true marks the long press as handled in every case, including the early
            // exits.
            return true;
        }
    };

    /**
     * Returning true consumes the group click, so the list does not expand or collapse the group
     * itself.
     */
    private ExpandableListView.OnGroupClickListener epubGroupClickListener = new ExpandableListView.OnGroupClickListener() {
        @Override
        public boolean onGroupClick(ExpandableListView listView, View view, int groupPosition, long id) {
            return true;
        }
    };

    /**
     * The adapter calls onCancelDownload from a row's own cancel control. The group position
     * handed on to the cancel prompt is 0.
     */
    private final ExpandableBookDetailListAdapterListener expandableBookListener = new ExpandableBookDetailListAdapterListener() {
        @Override
        public void onCancelDownload(AssetDetailWrapper assetDetailWrapper) {
            Log.d(getClass().getSimpleName(), "ExpandableBookDetailListAdapterListener :: " + assetDetailWrapper.getAssetDir());

            promptUserToCancel(assetDetailWrapper, 0);
        }
    };


    /**
     * Every path returns true, so the list's own expand and collapse never runs. Expansion is done
     * here by hand through expandGroup and collapseGroup.
     */
    private ExpandableListView.OnGroupClickListener assetGroupClickListener = new ExpandableListView.OnGroupClickListener() {
        @Override
        public boolean onGroupClick(ExpandableListView parent, View view, int groupPosition, long id) {
            // Downloadable means the Bookbag holds a wrapper for the parent asset. Only the tablet
            // branch below uses this.
            boolean downloadable = isGroupDownloadable(groupPosition);
            Object object = getBookListAdapter().getGroup(groupPosition);

            if (object instanceof SupportingLink) {
                // A supporting link row opens the resource directory, carrying the library ID and
                // the book's ID, library ID and content area as extras.
                Intent intent = new Intent(activity, ResourceDirectoryActivity.class);

                intent.putExtra("com.landeto.cedmobile.view.activity.resources.ResourceDirectoryActivity.EXTRA_RESOURCE_ID",
                        mLibraryId);
                intent.putExtra("com.landeto.cedmobile.view.activity.resources.ResourceDirectoryActivity.EXTRA_BOOK_ID",
                        bookToDisplay.getiAtlasBook().getBookID());
                intent.putExtra("com.landeto.cedmobile.view.activity.resources.ResourceDirectoryActivity.EXTRA_BOOK_LIBRARY_ID",
                        bookToDisplay.getiAtlasBook().getBookLibraryID());
                intent.putExtra("com.landeto.cedmobile.view.activity.resources.ResourceDirectoryActivity.EXTRA_BOOK_CONTENT_AREA",
                        bookToDisplay.getiAtlasBook().getBookContentArea());

                getActivity().startActivity(intent);

                return true;
            }

            if (object instanceof SectionHeaderTitle) {
                return true;
            }

            ImageView indicator = (ImageView) view.findViewById(R.id.group_indicator);

            BookDetailVO detailVO = null;

            if (object instanceof BookDetailVO) {
                detailVO = (BookDetailVO) object;
            }

            boolean isEpub = false;

            if (detailVO != null) {
                // A parent whose group code matches "F", ignoring case, is treated as an epub.
                String assetGroupCode = detailVO.getParentBook().asset.getiAtlasAsset().getAssetGroupCode();

                if (!TextUtils.isEmpty(assetGroupCode) && assetGroupCode.equalsIgnoreCase(EPUB_METADATA_GROUP_CODE)) {
                    isEpub = true;
                }
            }

            // Worked cases: a phone parent with chapters toggles its expansion and the indicator's
            // accessibility text. A tablet parent that the Bookbag knows downloads or launches.
            // Anything else, such as a phone parent without chapters, gets the no-content dialog.
            if (!isEpub) {
                if (detailVO != null && detailVO.hasChapterAssets() && !isDeviceTablet) {
                    if (bookAssetList.isGroupExpanded(groupPosition)) {
                        collapseGroup(groupPosition);
                        ImageView imageView = ((ImageView) view.findViewById(R.id.group_indicator));
                        imageView.setContentDescription(getActivity().getResources().getString(R.string.accessibility_expand));
                    } else {
                        if (detailVO.hasChapterAssets())
                            bookAssetList.expandGroup(groupPosition);
                        indicator.setContentDescription(getActivity().getResources().getString(R.string.accessibility_collapse));
                    }
                } else if (isDeviceTablet && downloadable) {
                    // On a tablet the group row holds its own progress pie and status icon, which
                    // onDownloadableClick takes over.
                    View progressViewContainer = view.findViewById(R.id.dl_progress_pie);
                    ImageView iconView = (ImageView) view.findViewById(R.id.status_icon);

                    onDownloadableClick(groupPosition, -1, progressViewContainer, iconView);
                } else {
                    MaterialAlertDialogBuilder noContent = new MaterialAlertDialogBuilder(activity);

                    noContent.setTitle(R.string.error_no_content)
                            .setMessage(R.string.error_no_content_message)
                            .setPositiveButton(R.string.misc_ok, null).create().show();
                }
            } else {
                // An epub parent opens its first chapter when it has one.
                List<AssetDetailWrapper> list = detailVO.getChapterAssets();

                if (list != null && !list.isEmpty()) {
                    AssetDetailWrapper wp = list.get(0);
                    launchEpubAsset(list, wp, detailVO.getRootAssetId());
                }
            }

            return true;
        }
    };

    /**
     * Finds the chapter list that contains the selected asset, matching by asset ID across every
     * parent in order. It returns the first parent's whole list, or null when the asset is not a
     * chapter, for example a parent asset.
     */
    private List<AssetDetailWrapper> getAllChapterBookChapters(AssetDetailWrapper selectedAsset) {

        for (BookDetailVO detailVO : this.bookParents) {
            List<AssetDetailWrapper> assets = null;

            if (detailVO.hasChapterAssets()) {
                assets = detailVO.getChapterAssets();

                for (AssetDetailWrapper assetDetailWrapper: assets) {
                    String selectedAssetId = selectedAsset.asset.getiAtlasAsset().getAssetID();
                    if (assetDetailWrapper.asset.getiAtlasAsset().getAssetID().equals(selectedAssetId)) {
                        return detailVO.getChapterAssets();
                    }
                }
            }
        }

        return null;
    }

    /**
     * Lets the adapter ask for a child row to be started: it clicks the row as the user would and
     * then attaches a fresh progress pie to DownloadProgress.
     */
    private ExpandableBookDetailListAdapter.OnBookUpdateListener assetBookUpdateListener = new ExpandableBookDetailListAdapter.OnBookUpdateListener() {

        @Override
        public void updateBook(int groupPosition, int childPosition) {
            // getChildAt takes a visible index. For example, flat position 12 with first visible
            // position 9 reads child 3.
            long packedPosition = ExpandableListView.getPackedPositionForChild(groupPosition, childPosition);
            int flatPosition = bookAssetList.getFlatListPosition(packedPosition);
            long id = bookAssetList.getExpandableListAdapter().getChildId(groupPosition, childPosition);

            // getChildAt takes a visible row index, so the flat position is offset by the first
            // visible position; a row that is not on screen has no view to update.
            View viewContainer = bookAssetList.getChildAt(flatPosition - bookAssetList.getFirstVisiblePosition());

            if (viewContainer == null) {
                return;
            }

            // performItemClick goes through the list's child click handling, so the same path as a
            // real tap, onDownloadableClick, runs first.
            bookAssetList.performItemClick(viewContainer, flatPosition, id);

            CircularProgressBar progressBar = (CircularProgressBar) viewContainer.findViewById(R.id.dl_progress_pie);
            ImageView iconView = (ImageView) viewContainer.findViewById(R.id.status_icon);

            iconView.setVisibility(View.GONE);
            // The pie stays INVISIBLE until the first progress event makes it VISIBLE through
            // setProgressViewVisibilityForDevice.
            progressBar.setVisibility(View.INVISIBLE);

            setProgressViewProgress(progressBar, 1);

            AssetDetailWrapper wrapper = getBookListAdapter().getChild(groupPosition, childPosition);

            // set value to download in progress
            DownloadProgress inProgress = (binder != null ? binder.getDownloadsInProgress() : null);

            if (inProgress != null) {
                // The pie is keyed by the destination file path, the same key that
                // updateAssetIndicator and onUnzipInProgressEvent look up.
                inProgress.addProgressView(wrapper.getDestinationFilePath(), progressBar);
            }
        }
    };


    /**
     * Keeps only one group open: expanding a new group collapses the previous one before recording
     * the new position.
     */
    private ExpandableListView.OnGroupExpandListener assetGroupExpandListener = new ExpandableListView.OnGroupExpandListener() {
        @Override
        public void onGroupExpand(int groupPosition) {
            if (lastExpandedPosition != -1 && groupPosition != lastExpandedPosition) {
                collapseGroup(lastExpandedPosition);
                bookAssetList.setSelected(false);
            }
            lastExpandedPosition = groupPosition;

            BookDetailVO bookParent = getBookParentAtIndex(groupPosition);
            AssetDetailWrapper selection = null;

            if (bookParent != null) {
                selection = bookParent.getParentBook();
            }

            Log.i(LOG_TAG, "User clicked: " + selection.asset.getiAtlasAsset().getAssetName());

            // parents without chapters are handled directly
            if (bookParent != null && !bookParent.hasChapterAssets()) {
                // A parent without chapters is itself the asset, so expanding it runs the status
                // switch: download, retry prompt, or nothing.
                checkStatus(selection);
            }
        }
    };

    /**
     * When the user clicks on a child asset, we measure its attributes to determine if launching or downloading is appropriate.
     */
    private ExpandableListView.OnChildClickListener assetChildClickListener = new ExpandableListView.OnChildClickListener() {
        @Override
        public boolean onChildClick(ExpandableListView parent, View view, int groupPosition, int childPosition, long id) {
            // The child row's container is passed so that onDownloadableClick can find the
            // progress pie inside it.
            ViewGroup progressViewContainer = (ViewGroup) view.findViewById(R.id.rl_download_assignment);
            ImageView iconView = (ImageView) view.findViewById(R.id.status_icon);

            onDownloadableClick(groupPosition, childPosition, progressViewContainer, iconView);

            return true;
        }
    };

    /**
     * Launches the asset named by a finished download or a TOC row while this screen is shown.
     */
    private final BroadcastReceiver assetLaunchReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The asset comes as a serializable extra and is swapped for the Bookbag's wrapper, so
            // status checks read the shared copy.
            AssetDetailWrapper selection = Bookbag.getWrapper((CEPAssetVO) intent.getSerializableExtra(BookDownloadEventReceiver.IntentConstants.EXTRA_ASSET));

            // Without a PDF or bookdat file in its folder the asset has nothing to launch here.
            if (selection.getAssetFileData() != null) {
                // For a chapter the reader gets its whole chapter list. For any other asset the
                // list is null.
                launchChapterBookReader(getAllChapterBookChapters(selection), selection, intent);
            }
        }
    };

    /**
     * Both progress helpers do nothing for a null bar, since getProgressViewByDestination may have
     * no view to return.
     */
    private void setProgressViewVisibilityForDevice(CircularProgressBar progressBar) {
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    private void setProgressViewProgress(CircularProgressBar progressBar, int progress) {
        if (progressBar != null) {
            progressBar.setProgress(progress);
        }
    }

    /**
     * Reads the group index and TOC reference from the intent extras. A missing group index reads
     * as 0, the Bundle default. PDF files open in the PDF reader and bookdat files in the epub
     * reader. isBookLaunched is set even when the file type matches neither case.
     */
    private void launchChapterBookReader(List<AssetDetailWrapper> listWrappers, AssetDetailWrapper selection, Intent intent) {
        int groupPosition = intent.getExtras().getInt("EXTRA_GROUP_INDEX");
        TOCReference reference = (TOCReference) intent.getExtras().getSerializable("EXTRA_TOC_REF");

        if (!isBookLaunched) {
            if (selection.getAssetFileData().getFiletype() == SupportedAssetFileType.PDF) {
                Log.i(LOG_TAG, "[launchChapterBookReader] opening PDF");

                launchPdf(selection);
            } else if (selection.getAssetFileData().getFiletype() == SupportedAssetFileType.BOOKDAT) {
                Log.i(LOG_TAG, "[launchChapterBookReader] opening EPUB");

                launchEpubAsset(listWrappers, selection, groupPosition, reference);
            }

            isBookLaunched = true;
        }
    }

    /**
     * Static so it can run without a fragment instance. It creates the session service and
     * enqueues getSession, with SessionServiceCallback deciding what happens after the response.
     */
    public static void verifySessionAndDownloadAsync(AssetDetailWrapper target, SessionVerifyDlCallback delegate, Context context) {
        SessionService service = iAtlasRestAdapter.getInstance().create(SessionService.class);
        SessionServiceCallback cb = new SessionServiceCallback(context, target, delegate);

        service.getSession(cb);
    }

    /**
     * The alert's OK button starts LoginActivity from the stored context. Dismissing the alert any
     * other way leaves the user where they are.
     */
    private static void kickToLogin(final Context context) {
        MaterialAlertDialogBuilder authErrorBuilder = new MaterialAlertDialogBuilder(context);

        authErrorBuilder.setTitle(R.string.alert_auth_error_title)
                .setMessage(R.string.alert_auth_error_body)
                .setPositiveButton(R.string.alert_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(context, LoginActivity.class);
                        context.startActivity(intent);
                    }
                })
                .create().show();
    }

    /**
     * With no connection it returns before any state change. Otherwise the row shows DOWNLOADING
     * and the analytics event is sent before the session is checked, so an auth failure later has
     * to undo that status.
     */
    protected void verifySessionAndDownload(final AssetDetailWrapper selectedAsset) {
        if (!binder.verifyInternetConnection(selectedAsset)) {
            return;
        }

        // We should mark for download as soon as the user requests it for best UX results.
        selectedAsset.markDownloading();
        getBookListAdapter().updateWrapperWithNewStatus(selectedAsset, AssetDetailWrapper.Status.DOWNLOADING);

        onAnalyticsDispatchEvent(
                new AnalyticsDispatchEvent(
                        AnalyticsEnums.AnalyticsEvent.MOBILE_BOOKS_DOWNLOAD,
                        AnalyticUtils.getAnalyticsBookTitle(selectedAsset, bookParents),
                        null
                )
        );

        // The session check calls download if all is well, or downloadFailed if not.
        BookDetailFragment.verifySessionAndDownloadAsync(selectedAsset, new SessionVerifyDlCallback() {
            @Override
            public void download(AssetDetailWrapper selection) {
                // Both callback paths go through the host, which starts the download or shows the
                // failure message.
                if (binder != null) {
                    binder.downloadAsset(selection);
                }
            }

            @Override
            public void downloadFailed(AssetDetailWrapper selection, String message) {
                if (binder != null) {
                    binder.notifyUserDownloadFailed(selection, message);
                }
            }
        }, getActivity());
    }

    /**
     * The retry button repeats the session check. On success it first moves the failed asset to
     * NOT_DOWNLOADED in the wrapper, the adapter and the bookbag, and only then asks the host to
     * download it again.
     */
    protected void promptUserToRetry(final AssetDetailWrapper selectedAsset) {

        // Give the user an idea on the status of the file with an alert.
        MaterialAlertDialogBuilder dlRetryBuilder = new MaterialAlertDialogBuilder(getActivity());

        dlRetryBuilder.setTitle(retryDialogTitle).setMessage(retryDialogMsg)
                .setPositiveButton(retryBtnPositive, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Start the download over, check for session could return NO_REGISTERED_USER or INTERNET issue.
                        if (binder != null) {
                            verifySessionAndDownloadAsync(selectedAsset, new SessionVerifyDlCallback() {
                                @Override
                                public void download(AssetDetailWrapper selection) {
                                    if (binder != null) {
                                        selectedAsset.markNotDownloaded();
                                        getBookListAdapter().updateWrapperWithNewStatus(selectedAsset, AssetDetailWrapper.Status.NOT_DOWNLOADED);
                                        FileSystemChangesListener.syncBookStatusWithBookbag(selectedAsset);
                                        binder.downloadAsset(selectedAsset);
                                    }
                                }

                                @Override
                                public void downloadFailed(AssetDetailWrapper selection, String message) {
                                    if (binder != null) {
                                        binder.notifyUserDownloadFailed(selection, message);
                                    }
                                }
                            }, getActivity());
                        }
                    }
                })
                .setNegativeButton(retryBtnNegative, null)
                .create().show();
    }

    /**
     * Logs in again silently with the stored username and password. Stored accounts are removed
     * first, and the login is attempted from removeAccounts' callback on a dedicated
     * HandlerThread. The listener receives null on success, the RetrofitError on failure, or the
     * NoRegisteredUserException when no credentials are stored.
     */
    public static void reauthenticate(final TaskCompletedListener<Exception> taskCompletedListener) {
        try {
            final String username = AccountUtil.getUsername();
            final String password = AccountUtil.getPassword();
            final HandlerThread handlerThread = new HandlerThread("MediaReauthHack");

            handlerThread.start();

            // removeAccounts calls run once the accounts are removed; the login is then attempted
            // with the stored credentials on the handler thread's looper.
            AuthUtil.removeAccounts(new AccountManagerCallback<Boolean>() {
                @Override
                public void run(AccountManagerFuture<Boolean> arg) {
                    AuthUtil.asyncAttemptLogin(username, password, new AuthenticationCallbacks() {
                        @Override
                        public void onAuthSuccess(Intent login) {
                            taskCompletedListener.onTaskCompleted(null);
                        }

                        @Override
                        public void onAuthFailure(RetrofitError error) {
                            taskCompletedListener.onTaskCompleted(error);
                        }
                    });
                }
            }, new Handler(handlerThread.getLooper()));
        } catch (NoRegisteredUserException nru) {
            // Missing credentials are reported through the same listener, so callers handle them
            // like any other failed re-login.
            DevUtil.logE(nru);

            taskCompletedListener.onTaskCompleted(nru);
        }
    }

    /**
     * The positive button only closes the dialog, and the download continues. The negative button
     * is the one that confirms the cancel.
     */
    protected void promptUserToCancel(final AssetDetailWrapper selectedAsset, final int groupPosition) {
        // Give the user an idea on the status of the file with an alert.
        MaterialAlertDialogBuilder dlRetryBuilder = new MaterialAlertDialogBuilder(getActivity());

        dlRetryBuilder.setTitle(cancelDialogTitle)
                .setMessage(cancelDialogMsg)
                .setPositiveButton(cancelDialogPositive, null)
                .setNegativeButton(cancelDialogNegative, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        callCancelDownload(selectedAsset, groupPosition);

                        dialog.dismiss();
                    }
                });

        dlRetryBuilder.create().show();
    }

    /**
     * Order: show the overlay, cancel the download status and service work, send the analytics
     * event, then delete the files in the background. CallCancelDownloadTask hides the overlay and
     * sets NOT_DOWNLOADED when it finishes.
     */
    private void callCancelDownload(AssetDetailWrapper selectedAsset, int groupPosition) {
        // Get the ball rolling on the cancellation.
        progressView.setVisibility(View.VISIBLE);

        cancelDownload(selectedAsset);

        onAnalyticsDispatchEvent(
                new AnalyticsDispatchEvent(
                        AnalyticsEnums.AnalyticsEvent.MOBILE_BOOKS_DOWNLOAD_CANCEL,
                        AnalyticUtils.getAnalyticsBookTitle(selectedAsset, bookParents),
                        null
                )
        );

        // Delete the device's files if there is something there, on another thread.
        new CallCancelDownloadTask(groupPosition, selectedAsset).execute();
    }

    /**
     * Call to properly set the state of the item to canceled (which may be a not downloaded or downloaded state).
     */
    public static void cancelDownload(AssetDetailWrapper assetDetailWrapper) {
        assetDetailWrapper.markCancelDownload();

        String productId = assetDetailWrapper.asset.getiAtlasAsset().getAssetID();
        DownloadService.startActionCancel(App.getContext(), productId, new FileAction(productId, null, null, FileAction.FileActionType.DOWNLOAD, null));
        DownloadService.startActionCancel(App.getContext(), productId, new FileAction(productId, null, null, FileAction.FileActionType.UNZIP, null));

    }

    /**
     * The book is taken from the arguments only when the saved state has ARG_BOOK. configureBook
     * reads the arguments again on every resume in any case.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null && savedInstanceState.containsKey(ARG_BOOK)) {
            bookToDisplay = (CEPBookVO) getArguments().getSerializable(ARG_BOOK);
        }

        isDeviceTablet = DisplayUtil.isTablet(getActivity());

        Log.d(LOG_TAG, "Path for selected course " + AppConfig.getAssetsDir().getAbsolutePath());
    }

    /**
     * Walks the assets in order. A non-chapter asset starts a new parent group, and each chapter
     * ("E") joins the latest parent. Example: [P, E1, E2, F, E3] gives P with "P: E1" and "P: E2",
     * then epub parent F with "F: E3". Chapters that come before any parent get a parent built
     * from the book record.
     */
    private void configureBook() {
        if (getArguments().containsKey(ARG_BOOK)) {
            bookToDisplay = (CEPBookVO) getArguments().getSerializable(ARG_BOOK);
            String bookRoot = null;

            // We have assets in a book, we need the directory to check for supporting links, these should indeed be
            // on the device for both ePub and non-ePub books with supporting links.
            if (bookToDisplay.getCepAssets() != null && bookToDisplay.getCepAssets().size() > 0) {
                // Only the first asset is used to find the book's root folder. bookRoot stays null
                // for an empty asset list, and the epub branch that reads it can only be reached
                // when the list has at least one asset.
                AssetDetailWrapper firstWrapperInTheCourse = new AssetDetailWrapper(new CEPAssetVO(bookToDisplay.getCepAssets().get(0).getiAtlasAsset(),
                        bookToDisplay.getiAtlasBook().getBookID(),
                        bookToDisplay.getCepAssets().get(0).getParentAsset()));

                // get the default directory for a particular book.
                bookRoot = firstWrapperInTheCourse.getAssetDir();
            }

            List<CEPAssetVO> cepAssets = bookToDisplay.getCepAssets();

            bookParents = new ArrayList<BookDetailVO>();

            if (cepAssets != null) {

                BookDetailVO curBookParent = null;
                String chapterBookTitleDisplay = "";

                for (CEPAssetVO cepAsset : cepAssets) {

                    // An asset is kept when its target audience contains the book's edition type.
                    // For an "RD14" book the exception rule admits the other assets too, so every
                    // asset of such a book passes.
                    if (isRD14ExceptionRule(bookToDisplay, cepAsset.getiAtlasAsset()) ||
                            cepAsset.getiAtlasAsset().getAssetTargetAudience().contains(bookToDisplay.getiAtlasBook().getBookEditionType())) {

                        // Any non-chapter asset ends the current parent. The else branch below
                        // then creates its replacement.
                        if (curBookParent != null && !cepAsset.getiAtlasAsset().getAssetGroupCode().equals(CHAPTER_BASED_GROUP_CODE)) {
                            curBookParent = null;
                        }

                        if (cepAsset.getiAtlasAsset().getAssetGroupCode().equals(CHAPTER_BASED_GROUP_CODE)) {
                            // Chapters without a parent asset get a parent built from the book itself.
                            if (curBookParent == null) {
                                // The built parent uses the book ID as both its asset ID and its
                                // root ID, along with the book's title, thumbnail and edition.
                                AssetVO fakeAssetBookValues = new AssetVO();
                                String productId = bookToDisplay.getiAtlasBook().getBookID();
                                fakeAssetBookValues.setAssetID(productId);
                                fakeAssetBookValues.setAssetName(bookToDisplay.getiAtlasBook().getBookTitle());
                                fakeAssetBookValues.setAssetThumbnailURL(bookToDisplay.getiAtlasBook().getBookThumbnailURL());
                                fakeAssetBookValues.setAssetTargetAudience(bookToDisplay.getiAtlasBook().getBookEditionType());

                                curBookParent = new BookDetailVO(fakeAssetBookValues, productId, productId);
                                String imageUrl = curBookParent.getParentBook().asset.getiAtlasAsset().getAssetThumbnailURL();

                                bookParents.add(curBookParent);
                                // The first chapter of a built parent takes the book's thumbnail,
                                // and later chapters are prefixed with the book title.
                                cepAsset.getiAtlasAsset().setAssetThumbnailURL(imageUrl);
                                chapterBookTitleDisplay = bookToDisplay.getiAtlasBook().getBookTitle();

                                String chapterDisplayTitle = chapterBookTitleDisplay + ": " + cepAsset.getiAtlasAsset().getAssetName();
                                cepAsset.getiAtlasAsset().setAssetNameAlternate(chapterDisplayTitle);

                                curBookParent.addChapterAsset(cepAsset.getiAtlasAsset());
                            } else {
                                // This should usually be the case where a chapter book is typical in design and uses one parent.
                                String bookTitle = chapterBookTitleDisplay + ": " + cepAsset.getiAtlasAsset().getAssetName();
                                cepAsset.getiAtlasAsset().setAssetNameAlternate(bookTitle);

                                curBookParent.addChapterAsset(cepAsset.getiAtlasAsset());

                                // keep the chapter name and parent on the bookbag wrapper too
                                AssetDetailWrapper wrapper = Bookbag.getWrapper(cepAsset);

                                if (wrapper != null && wrapper.asset != null) {
                                    wrapper.asset.getiAtlasAsset().setAssetNameAlternate(bookTitle);
                                    wrapper.asset.setParentAssetId(curBookParent.getRootAssetId());
                                }
                            }
                        } else {
                            // A parent's alternate display title is its own name; its chapters prefix it to theirs.
                            chapterBookTitleDisplay = cepAsset.getiAtlasAsset().getAssetName();
                            cepAsset.getiAtlasAsset().setAssetNameAlternate(chapterBookTitleDisplay);

                            if (cepAsset.getiAtlasAsset().getAssetGroupCode().equals(EPUB_METADATA_GROUP_CODE)) {
                                // An  epub setup is found here for its metadata.
                                String productId = cepAsset.getiAtlasAsset().getAssetID();
                                curBookParent = new BookDetailVO(cepAsset.getiAtlasAsset(), productId, bookToDisplay.getiAtlasBook().getBookID());

                                String srcUrl = cepAsset.getiAtlasAsset().getAssetMediaURL();
                                String title = cepAsset.getiAtlasAsset().getAssetName();
                                String tag = cepAsset.getiAtlasAsset().getAssetNameAlternate();
                                File epubPath = new File(bookRoot);
                                // When the epub's search folder is missing, its data is treated as
                                // absent and fetched again from the media URL, with no listener.
                                File searchFile = new File(bookRoot + "/search");

                                // If there is no search folder, we fetch the epub data again.
                                if (!TextUtils.isEmpty(srcUrl) && !FileUtil.fileExists(searchFile)) {
                                    (new ConnectEdDataSource(srcUrl, epubPath, productId, title, tag, cepAsset)).fetch(null);
                                }
                            } else {
                                String productId = cepAsset.getiAtlasAsset().getAssetID();
                                curBookParent = new BookDetailVO(cepAsset.getiAtlasAsset(), productId, bookToDisplay.getiAtlasBook().getBookID());
                            }

                            bookParents.add(curBookParent);
                        }
                    } // close if for filter
                }
            }


            // Asks for the book's resources. Nothing here waits for the result, and
            // recalculateSupportingLinks runs later from onResourceResults.
            ResourceRestUtils.getResources(bookToDisplay.getiAtlasBook().getBookLibraryID(), requireContext());

            Boolean hasResources = BookFileUtil.hasResources(bookToDisplay);

            // If there are no assets, it means the asset section is empty. In this case, we populate the ExpandableBookDetailListAdapter with a blank
            // BookDetailVO so that it doesn't explode, it also allows Supporting Links to populate.
            if (bookParents.size() < 1 && hasResources && bookToDisplay.getiAtlasBook() != null) {
                BookVO thisBook = bookToDisplay.getiAtlasBook();
                AssetVO fakeAsset = new AssetVO();
                fakeAsset.setAssetName(thisBook.getBookTitle());
                fakeAsset.setAssetThumbnailURL(thisBook.getBookThumbnailURL());
                fakeAsset.setAssetTargetAudience(thisBook.getBookEditionType());

                BookDetailVO fakeBookParent = new BookDetailVO(fakeAsset, "", "");

                bookParents.add(fakeBookParent);
            }

            Log.i(LOG_TAG, "Displaying detail view of: " + bookToDisplay.getiAtlasBook().getBookTitle() + "\n" + bookToDisplay.toString());
        }
    }

    /**
     * Alters the updating asset vector to only contain wrappers that are still downloading.
     *
     * @param updatingAssetVector
     */
    private void verifyUpdatingAssets(Vector<CEPAssetVO> updatingAssetVector) {
        for (AssetDetailWrapper wrapper : Bookbag.getAssets(bookToDisplay)) {
            if (updatingAssetVector.contains(wrapper.asset) &&
                    wrapper.getStatus() != AssetDetailWrapper.Status.DOWNLOADING) {
                updatingAssetVector.remove(wrapper.asset);
            }
        }
    }

    /**
     * Adds a single supporting link when the library ID is non-empty and the book's content area
     * is not "RD14". The list is then pushed to the adapter, which must already be installed.
     */
    private void recalculateSupportingLinks() {
        mLibraryId = null;

        supportingLinks = new ArrayList<>();
        mLibraryId = BookFileUtil.getBookResourceId(bookToDisplay);

        if (!TextUtils.isEmpty(mLibraryId) && !bookToDisplay.getiAtlasBook().getBookContentArea().equals("RD14")) {
            supportingLinks.add(new SupportingLink(0));
        }

        getBookListAdapter().setSupportLink(supportingLinks);
    }

    /**
     * The hosting activity, cast in onAttach. A host that does not implement the interface fails
     * there with a ClassCastException.
     */
    BookDetailFragmentBinder binder;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // This method of initialization means the binder is required. Make sure it's attaching to a
        // mobile activity.
        binder = (BookDetailFragmentBinder) context;

        isDeviceTablet = DisplayUtil.isTablet(getActivity());

        if (context instanceof Activity) {
            activity = (Activity) context;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        // Only the displayed book is saved. Everything else is rebuilt on the next resume.
        outState.putSerializable(ARG_BOOK, bookToDisplay);

    }

    /**
     * Registers the bus subscriber and the launch receiver, then posts the setup to the main
     * looper. The posted steps run in order: configureBook builds the groups, setAssetList
     * installs a new adapter, and cofigureCurrentDownloads needs that adapter to restore row
     * states.
     */
    @Override
    public void onResume() {
        super.onResume();

        Analytics.trackScreenView(
                getActivity(),
                AnalyticsEnums.AnalyticsView.BOOK_DETAIL,
                AppConfig.getAuthenticationType().getValue()
        );

        BusProvider.getInstance().getBus().register(this);

        // From API 33 a receiver of app broadcasts must say whether other apps may send to it.
        IntentFilter launchFilter = new IntentFilter(BookDownloadEventReceiver.IntentConstants.INTENT_ASSET_LAUNCH);
        if (Build.VERSION.SDK_INT >= 33) {
            activity.registerReceiver(assetLaunchReceiver, launchFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            activity.registerReceiver(assetLaunchReceiver, launchFilter);
        }

        // The host's DownloadProgress is read once here, and the posted setup uses that same
        // instance.
        final DownloadProgress downloadProgressList = binder != null ? binder.getDownloadsInProgress() : null;

        // make sure course does not launch when not needed.
        isBookLaunched = false;

        // A Handler created here is bound to the main looper, so the setup runs on the UI thread
        // after onResume returns.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                progressView.setVisibility(View.VISIBLE);

                configureBook();
                progressView.setVisibility(View.GONE);

                setAssetList();

                if (downloadProgressList != null) {
                    cofigureCurrentDownloads(downloadProgressList);
                }


            }
        });
    }

    /**
     * Brings each asset row into line with the downloads that are really running. An asset with a
     * download ID, or one the asset manager reports as downloading, is tracked as updating. An
     * asset that is not downloaded or has no valid PDF, Kitaboo or VS file is reset to
     * NOT_DOWNLOADED. Assets the canceling set holds by ID show CANCELED.
     */
    private void cofigureCurrentDownloads(DownloadProgress downloadProgressList) {
        String bookId = bookToDisplay.getiAtlasBook().getBookID();

        boolean finishThisActivity = false;

        List<CEPBookVO> cepBookVOList = binder.getBookList(bookId, true);
        List<CEPAssetVO> listAssets = bookToDisplay.getCepAssets();
        List<Boolean> epubBookCheck =  BookFileUtil.epubBookCheck(listAssets);

        // index counts every entry of the book list, matching or not, and selects the epub flag
        // from the list that BookFileUtil built from this book's assets.
        int index = 0;

        // check epub book and course :: same book id :: and assets
        for (CEPBookVO cepBookVO: cepBookVOList) {
            if (cepBookVO.getiAtlasBook().getBookID().equals(bookToDisplay.getiAtlasBook().getBookID())) {

                boolean hasEpub = false;

                if (epubBookCheck.size() > index) {
                    hasEpub = epubBookCheck.get(index);
                }

                // mark asset downloads as updating (if it is the right book (or all books if not providing book id)
                if (!hasEpub) {
                    // check it
                    List<CEPAssetVO> updatingAssets = BookDetailController.filterAssets(listAssets, bookId);
                    for (CEPAssetVO updatingAsset : updatingAssets) {
                        // start the downloads again, and update their status, this mechanism iterates through all downloads in the Bookbag
                        AssetDetailWrapper wrapper = Bookbag.getWrapper(updatingAsset);
                        String productId = wrapper.asset.getiAtlasAsset().getAssetID();

                        // A wrapper that has a download ID and is not yet tracked is added to the
                        // tracked list and shown as DOWNLOADING. Already tracked wrappers fall
                        // through to the checks below.
                        if (wrapper.getDownloadId() > 0 && !downloadProgressList.isWrapperUpdating(wrapper)) {
                            downloadProgressList.addUpdatingWrapper(wrapper);
                            getBookListAdapter().updateWrapperWithNewStatus(wrapper, AssetDetailWrapper.Status.DOWNLOADING);
                        } else if (!TextUtils.isEmpty(productId) && CEPAssetManager.isDownloadingAsset(productId)
                                && !wrapper.isDownloaded()) {
                            downloadProgressList.addUpdatingWrapper(wrapper);
                        } else {
                            boolean downloaded = wrapper.isDownloaded();
                            boolean isValid = wrapper.calculateValidPDF() ||
                                    wrapper.calcuateValidKitabooBook() || wrapper.calculateIsVSBook();

                            if (!downloaded || !isValid) {
                                wrapper.markNotDownloaded();
                                wrapper.setLastUpdated(System.currentTimeMillis());

                                getBookListAdapter().updateWrapperWithNewStatus(wrapper, AssetDetailWrapper.Status.NOT_DOWNLOADED);
                                FileSystemChangesListener.syncBookStatusWithBookbag(wrapper);
                            }
                        }
                    }
                } else if (AppConfig.getLoginError()) {
                    if (binder != null) {
                        AppConfig.setLoginError(false);

                        finishThisActivity = true;
                    }
                }
            }

            index++;
        }

        // switch off finish activity
        if (finishThisActivity) {
            binder.finishActivity();
        }

        // The canceling set is checked by asset ID. Such assets are marked on their Bookbag
        // wrapper and drawn as CANCELED.
        for (CEPAssetVO assetVO : bookToDisplay.getCepAssets()) {
            if (downloadProgressList.getCancelingWrappers().contains(assetVO.getiAtlasAsset().getAssetID())) {
                Bookbag.getWrapper(assetVO).markCancelDownload();
                getBookListAdapter().updateWrapperWithNewStatus(Bookbag.getWrapper(assetVO), AssetDetailWrapper.Status.CANCELED);
            }
        }

        getBookListAdapter().notifyDataSetChanged();
    }

    @Override
    public void onPause() {
        super.onPause();

        BusProvider.getInstance().getBus().unregister(this);
        // These unregister calls mirror onResume's registrations, so bus events and launch
        // broadcasts stop while the screen is paused.
        activity.unregisterReceiver(assetLaunchReceiver);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {


        return inflater.inflate(R.layout.book_detail_view, parent, false);
    }

    /**
     * Prompts the user asking if they really want to delete an asset, if yes begin deletion.
     *
     * @param deleteCandidate The asset detail wrapper to delete.
     * @param groupPosition   The parent position containing this asset.
     */
    private void promptUserReallyDelete(final AssetDetailWrapper deleteCandidate, final int groupPosition, final boolean isChildBook) {
        final MaterialAlertDialogBuilder deleteQueryDialog = new MaterialAlertDialogBuilder(getActivity());

        deleteQueryDialog.setTitle(R.string.alert_del_title)
                .setMessage(R.string.alert_del_msg)
                .setNegativeButton(retryBtnNegative, null)
                .setPositiveButton(R.string.alert_del_pos, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (deleteCandidate.getStatus() != AssetDetailWrapper.Status.DOWNLOADED && isChildBook) {
                            onAnalyticsDispatchEvent(
                                    new AnalyticsDispatchEvent(
                                            AnalyticsEnums.AnalyticsEvent.MOBILE_BOOKS_DOWNLOAD_CANCEL,
                                            AnalyticUtils.getAnalyticsBookTitle(deleteCandidate, bookParents),
                                            null
                                    )
                            );
                        } else {
                            onAnalyticsDispatchEvent(
                                    new AnalyticsDispatchEvent(
                                            AnalyticsEnums.AnalyticsEvent.MOBILE_BOOKS_DELETE,
                                            AnalyticUtils.getAnalyticsBookTitle(deleteCandidate, bookParents),
                                            null
                                    )
                            );
                        }

                        progressView.setVisibility(View.VISIBLE);

                        dialog.dismiss();

                        new AsyncTask<Void, Void, Void>() {
                            protected Void doInBackground(Void... params) {
                                delete(deleteCandidate, groupPosition, false);
                                return null;
                            }


                            protected void onPostExecute(Void result) {
                                super.onPostExecute(result);
                                progressView.setVisibility(View.GONE);
                            }

                        }.execute();

                    }
                });

        deleteQueryDialog.create().show();
    }

    /**
     * Prompts the user asking if they really want to delete an asset, if yes begin deletion.
     *
     * @param bookId The asset id which had an incomplete epub book.
     */
    private void promptUserReallyDelete(final String bookId) {
        final MaterialAlertDialogBuilder deleteQueryDialog = new MaterialAlertDialogBuilder(getActivity());

        deleteQueryDialog.setTitle(R.string.alert_del_title)
                .setMessage(R.string.alert_del_msg)
                .setNegativeButton(retryBtnNegative, null)
                .setPositiveButton(R.string.alert_del_pos, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        progressView.setVisibility(View.VISIBLE);

                        dialog.dismiss();

                        new AsyncTask<Void, Void, Void>() {
                            protected Void doInBackground(Void... params) {
                                BookFileUtil.deleteEPub(bookId);
                                return null;
                            }


                            protected void onPostExecute(Void result) {
                                super.onPostExecute(result);
                                progressView.setVisibility(View.GONE);
                            }

                        }.execute();

                    }
                });

        deleteQueryDialog.create().show();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The views and dialog strings are cached here, before onResume's posted setup reads
        // bookAssetList and progressView.
        Resources resources = getActivity().getResources();

        // Cache the ListView
        bookAssetList = (ExpandableListView) view.findViewById(R.id.book_asset_list);
        progressView = (FrameLayout) view.findViewById(R.id.msg_progress);

        // Cache dialog strings
        retryDialogTitle = resources.getString(R.string.alert_dl_retry_title);
        retryDialogMsg = resources.getString(R.string.alert_dl_retry_msg);
        retryBtnPositive = resources.getString(R.string.misc_retry);
        retryBtnNegative = resources.getString(R.string.misc_cancel);

        cancelDialogTitle = resources.getString(R.string.alert_dl_cancel_title);
        cancelDialogMsg = resources.getString(R.string.alert_dl_cancel_msg);
        cancelDialogPositive = resources.getString(R.string.alert_dl_positive);
        cancelDialogNegative = resources.getString(R.string.alert_dl_negative);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Re-expands the table of contents the adapter last opened, if there is one, before the
        // configuration change is passed on.
        int position = getBookListAdapter().getLastExpandedToc();

        if (position != -1) {
            getBookListAdapter().expandToc(position);
        }

        super.onConfigurationChanged(newConfig);
    }

    /**
     * Builds a new adapter from the current groups and supporting links and attaches the click,
     * child-click and long-press listeners. The default group indicator is removed because rows
     * draw their own group_indicator image.
     */
    private void setAssetList() {
        ExpandableBookDetailListAdapter listAdapter = new ExpandableBookDetailListAdapter(getActivity(),
                bookToDisplay, bookParents, supportingLinks, expandableBookListener);

        listAdapter.setOnBookUpdateListener(assetBookUpdateListener);

        bookAssetList.setAdapter(listAdapter);
        bookAssetList.setOnGroupClickListener(assetGroupClickListener);
        bookAssetList.setOnChildClickListener(assetChildClickListener);
        bookAssetList.setOnItemLongClickListener(assetItemLongClickListener);
        bookAssetList.setGroupIndicator(null);

        BookDetailVO bookParent = getBookParentAtIndex(0);

        // When there is only one element to display, and it is a book with content, the program will set it open its contents.
        if (bookAssetList.getExpandableListAdapter().getGroupCount() == 1) {
            if (bookParent.hasChapterAssets()) {
                boolean isEpub = false;

                if (bookParent != null) {
                    String assetGroupCode = bookParent.getParentBook().asset.getiAtlasAsset().getAssetGroupCode();

                    if (!TextUtils.isEmpty(assetGroupCode) && assetGroupCode.equalsIgnoreCase(EPUB_METADATA_GROUP_CODE)) {
                        isEpub = true;
                    }
                }

                if (!isEpub)
                    bookAssetList.expandGroup(0);
            }
        }
    }

    /**
     * Deletes a particular asset wrapper in the adapter from the device.
     *
     * @param groupPosition The parent book's index.
     */
    private void delete(final AssetDetailWrapper deleteCandidate, final int groupPosition, boolean excludeDelete) {
        Vector<AssetDetailWrapper> deleteWrappers = new Vector<>();
        List<CEPAssetVO> deleteAssetList = new ArrayList<>();

        // The parent book at the given group position.
        BookDetailVO bookVO = getBookParentAtIndex(groupPosition);

        DownloadProgress inProgress = (binder != null ? binder.getDownloadsInProgress() : null);

        // Neither downloaded nor downloading: cancel the chapters of the parent book instead.
        boolean cancelChapters = (deleteCandidate.getStatus() != AssetDetailWrapper.Status.DOWNLOADED &&
                deleteCandidate.getStatus() != AssetDetailWrapper.Status.DOWNLOADING && !excludeDelete);

        if (!cancelChapters) {
            if (deleteCandidate.getDownloadId() == 0) {
                CEPAssetManager.getDownloadIdForPath(deleteCandidate.getDestinationFilename());
            }

            // If there's no download id, there's no way to delete the Event Receiver callback,
            // force a status change and utilize the old method of cleaning up orphaned files.
            deleteWrappers.add(deleteCandidate);
            deleteAssetList.add(deleteCandidate.asset);

            // Make sure that we don't get dangling asset progress bar view references.
            if (inProgress != null) {
                inProgress.addCancelingWrapper(deleteCandidate);
            }

            // The Bookbag's copy is set to CANCELED at once, before any file is removed.
            Bookbag.getWrapper(deleteCandidate.asset).setStatus(AssetDetailWrapper.Status.CANCELED);
        } else if (getBookListAdapter().getGroupCount() > groupPosition && bookVO.hasChapterAssets()) {
            if (inProgress != null) {
                inProgress.addCancelingWrapper(deleteCandidate);
            }

            // Cancel every chapter of the book that hasn't failed.
            for (final AssetDetailWrapper fChapter : bookVO.getChapterAssets()) {
                if (!fChapter.isFailed()) {
                    fChapter.markCancelDownload();

                    DownloadProgress instance = DownloadProgress.getInstance();
                    long downloadId = instance.getDownloadId(fChapter.asset.getiAtlasAsset().getAssetID());

                    // A chapter with a known system download ID has that download removed as well,
                    // so it stops writing files.
                    if (downloadId > 0) {
                        BookDownloadEventReceiver.downloadManager.remove(downloadId);
                    }

                    instance.addCancelingWrapper(fChapter);

                    if (binder != null) {
                        // Adapter updates are posted through the host because this code may run on
                        // a worker thread.
                        binder.runThisOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                getBookListAdapter().updateWrapperWithNewStatus(fChapter, AssetDetailWrapper.Status.CANCELED);
                            }
                        });
                    }

                    deleteWrappers.add(fChapter);
                    deleteAssetList.add(fChapter.asset);

                    FileSystemChangesListener.syncBookStatusWithBookbag(fChapter);
                }
            }
        }

        // delete
        AssetUserDAO dao = new AssetUserDAO(getContext());

        for (AssetDetailWrapper deleteWrapper: deleteWrappers) {
            dao.deleteAssetUsers(deleteWrapper.asset.getiAtlasAsset().getAssetID(),
                    deleteWrapper.asset.getBookId(), getContext());
        }


        // Delete the selected assets' files and mark the candidate as canceled once done.
        CEPAssetManager.deleteAssetsWLib(deleteWrappers, !excludeDelete, new TaskCompletedListener<Boolean>() {
            @Override
            public void onTaskCompleted(Boolean endValue) {
                if (isAdded()) {
                    if (binder != null) {
                        binder.runThisOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (deleteCandidate.asset.getiAtlasAsset().getAssetID() != null) {
                                    deleteCandidate.markCancelDownload();
                                    getBookListAdapter().updateWrapperWithNewStatus(deleteCandidate, AssetDetailWrapper.Status.CANCELED);
                                    FileSystemChangesListener.syncBookStatusWithBookbag(deleteCandidate);
                                }

                                getBookListAdapter().notifyDataSetChanged();
                            }
                        });
                    } else {
                        Log.e(LOG_TAG, "[deleteAssetsWLib] unable to reach UI thread to notify delete complete.");
                    }
                }
            }
        });
    }

    private void collapseGroup(int groupPosition) {
        if (bookAssetList != null) {
            bookAssetList.collapseGroup(groupPosition);
            lastExpandedPosition = -1;
            bookAssetList.setSelected(false);
        }
    }

    /**
     * Launches the selected asset if it is downloaded, first checking online for a newer version;
     * otherwise refreshes the asset's record from iAtlas and marks it downloading.
     *
     * @param groupPosition The index of the parent book
     * @param childPosition The index of the chapter, or -1 for the parent itself
     */
    private void downloadOrLaunchSelection(final int groupPosition, final int childPosition) {

        AssetDetailWrapper selectedAsset = null;
        String title = "";
        String assetId = "";

        // find if selected asset has child or no child
        if (groupPosition > -1 && childPosition == -1) {
            // last touched asset has no children
            BookDetailVO detailVO = getBookParentAtIndex(groupPosition);

            if (detailVO != null) {
                selectedAsset = detailVO.getParentBook();
            }
        } else if (groupPosition > -1 && childPosition > -1) {
            // child is touched
            BookDetailVO bookDetailVO = getBookParentAtIndex(groupPosition);

            if (bookDetailVO != null) {
                selectedAsset = bookDetailVO.getChapterAssets().get(childPosition);
                title = getBookParentAtIndex(groupPosition).getParentBook().asset.getiAtlasAsset().getAssetName();
                assetId = getBookParentAtIndex(groupPosition).getRootAssetId();
            }

            String chapterTitle = title + ":" + selectedAsset.asset.getiAtlasAsset().getAssetName();
        }

        // not downloaded yet: refresh the asset record first
        if (!selectedAsset.isDownloaded()) {


            final AssetDetailWrapper finalSelectedAsset = selectedAsset;
            final String finalAssetId = assetId;

            // confirm newer asset has not been posted
            fetchAssetFromiAtlasAsync(selectedAsset.asset.getiAtlasAsset().getAssetID(), new Callback<AssetVO>() {
                @Override
                public void success(AssetVO assetVO, Response response) {
                    // The fetched record replaces the local one, but it keeps the local sequence
                    // number.
                    assetVO.setAssetSequence(finalSelectedAsset.asset.getiAtlasAsset().getAssetSequence());
                    finalSelectedAsset.asset.setiAtlasAsset(assetVO);

                    // mark downloading in progress
                    finalSelectedAsset.markDownloading();
                    finalSelectedAsset.asset.setParentAssetId(finalAssetId);
                    // The refreshed record is saved as DOWNLOADING with its parent ID set.
                    AssetDAO.addOrUpdateAsset(finalSelectedAsset.asset, getActivity());
                }

                @Override
                public void failure(RetrofitError error) {
                    Log.e(LOG_TAG, error.getLocalizedMessage());
                }
            });

        } else {
            // book is downloaded, then check internet and see if file has been updated
            BookVO currentBook = null;

            if (FileUtils.isInternetAvailable(getActivity())) {
                // The book list is requested with the purchased flag false, and the first entry
                // with the asset's book ID is used.
                List<CEPBookVO> cepBookListAll = binder.getBookList(bookToDisplay.getiAtlasBook().getBookID(), false);

                for (CEPBookVO cepBookVO: cepBookListAll) {
                    if (cepBookVO.getiAtlasBook().getBookID().equals(selectedAsset.asset.getBookId())) {
                        currentBook = new BookVO(cepBookVO.getiAtlasBook());
                        break;
                    }
                }


                // only when the asset's book is in the book list
                if (currentBook != null) {
                    final AssetDetailWrapper finalSelectedAsset = selectedAsset;

                    fetchAssetFromiAtlasAsync(selectedAsset.asset.getiAtlasAsset().getAssetID(), new Callback<AssetVO>() {
                        @Override
                        public void success(AssetVO assetVO, Response response) {

                            // An equal media hash means the local copy is current and opens at
                            // once. A different hash offers the update, and declining it opens the
                            // old copy. When the asset's book is missing from the list, nothing
                            // opens.
                            if (assetVO.getAssetMediaHash().equals(finalSelectedAsset.asset.getiAtlasAsset().getAssetMediaHash())) {
                                launchBook(finalSelectedAsset);
                            } else {
                                // not same - new asset
                                CEPAssetVO cepAssetVO = new CEPAssetVO(finalSelectedAsset.asset);

                                cepAssetVO.setiAtlasAsset(assetVO);
                                promptForAssetUpdate(cepAssetVO, groupPosition, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        launchBook(finalSelectedAsset);
                                    }
                                });
                            }
                        }

                        @Override
                        public void failure(RetrofitError error) {

                            // the update check failed - open the downloaded copy, as when offline
                            launchBook(finalSelectedAsset);
                        }
                    });
                }
            } else {
                // no network - assume asset is latest
                launchBook(selectedAsset);
            }
        }
    }

    /**
     * Builds a BookVO only to derive the asset's folder, the assets directory plus "/" plus the
     * asset ID, and asks BookFileUtil whether that folder holds a PDF book.
     */
    private boolean verifyPDFBook(AssetDetailWrapper selection) {
        // a wrapper is a containment of state relating to our asset files and
        // where there are/will be / How they got there.
        boolean isPacktPDF = false;
        BookVO book = new BookVO();
        book.setBookTitle(selection.asset.getiAtlasAsset().getAssetName());
        book.setDestinationRootPath(AppConfig.getAssetsDir().getPath());
        book.setBookID(selection.asset.getBookId());
        book.setProductID(selection.asset.getiAtlasAsset().getAssetID());
        book.setBookEditionType(selection.asset.getiAtlasAsset().getAssetTargetAudience());

        String bookRoot = book.getDestinationRootPath() + "/" + book.getProductID();
        isPacktPDF = BookFileUtil.isPDFBook(bookRoot);

        return isPacktPDF;
    }

    /**
     * The first matching type wins, tested in the order Kitaboo, VS, PDF. The open event is sent
     * even when no type matches.
     */
    private void launchBook(AssetDetailWrapper selection) {

        if (selection.isKitabooBook()) {
            launchKitaboo(selection);
        } else if(selection.isVSBook()) {
            launchVSBook(selection);
        } else if (selection.isPDFBook()) {
            launchPdf(selection);
        }

        onAnalyticsDispatchEvent(
                new AnalyticsDispatchEvent(
                        AnalyticsEnums.AnalyticsEvent.MOBILE_BOOKS_OPEN,
                        AnalyticUtils.getAnalyticsBookTitle(selection, bookParents),
                        null
                )
        );
    }

    /**
     * Example: page "12" gives index.html followed by "#/12/book". A null page leaves the plain
     * index path.
     */
    private static void addFilepathLaunchParams(String lastPageAccessed, String rootBookPath, Intent intent) {
        String indexFilePath = rootBookPath + File.separator + "/index.html";

        if (lastPageAccessed != null)
            indexFilePath = indexFilePath + "#/" + lastPageAccessed + "/book";

        intent.putExtra("HTML_BOOK_FILEPATH", indexFilePath);
    }

    /**
     * The service is created and the call enqueued from a new thread. The Callback form of the
     * request is asynchronous, so the thread ends once the call is queued.
     */
    private void fetchAssetFromiAtlasAsync(final String assetId, final Callback<AssetVO> callback) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                AssetService service = iAtlasRestAdapter.getInstance().create(AssetService.class);

                service.getMobileAsset(assetId,
                        ServiceConstants.TargetDevice.Android.toString(),
                        ServiceConstants.ThumbnailSize.large.toString(),
                        "true",
                        callback);
            }
        });

        thread.start();
    }

    /**
     * The dialog is built through runOnUiThread because this is called from a network callback. OK
     * deletes the old files, tracks the asset as updating, resets it and starts the download
     * through checkStatus. Cancel runs the given listener, which opens the existing copy.
     */
    private void promptForAssetUpdate(final CEPAssetVO updatedAsset, final int groupPosition, final DialogInterface.OnClickListener onClickListener) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MaterialAlertDialogBuilder dialogBuilder = new MaterialAlertDialogBuilder(activity);

                dialogBuilder.setMessage(R.string.update_asset).setPositiveButton(R.string.misc_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        DownloadProgress inProgress = DownloadProgress.getInstance();

                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            AssetDetailWrapper wrapperToUpdate = new AssetDetailWrapper(updatedAsset);

                            // delete the file
                            delete(wrapperToUpdate, groupPosition, false);
                            inProgress.addUpdatingWrapper(wrapperToUpdate);

                            // start the download process over
                            wrapperToUpdate.markNotDownloaded();
                            checkStatus(wrapperToUpdate);
                        }
                    }
                }).setNegativeButton(R.string.misc_cancel, onClickListener).create().show();

            }

        });
    }

    /**
     * Sets the state of the selection if possible.
     */
    private void checkStatus(AssetDetailWrapper selectedAsset) {
        switch (selectedAsset.getStatus()) {
            case CANCELED:
                if (CEPAssetManager.restoreAssetFromBackup(selectedAsset)) {
                    // if static check for epub
                    selectedAsset.markDownloaded();
                } else {
                    selectedAsset.markNotDownloaded();
                }

                break;
            case FAILED:
                promptUserToRetry(selectedAsset);
                return;
            case DOWNLOADED:
                // its either on the way or its already here, nothing to do.
                return;
            case UNZIPPING:
                // Do nothing if unzipping.
                return;
            case DOWNLOADING:
                return;
            case NOT_DOWNLOADED:
                verifySessionAndDownload(selectedAsset);
                return;
            default:
                break;
        }

        if (AppConfig.developmentMode()) {
            Log.d(LOG_TAG, "ERROR: asset status [null]");
        }
    }

    private boolean isGroupDownloadable(int groupPosition) {
        boolean isDownloadable = false;
        BookDetailVO bookDetailVO = getBookParentAtIndex(groupPosition);

        if (bookDetailVO == null) {
            return false;
        }

        AssetDetailWrapper selectedAsset = bookDetailVO.getParentBook();

        // Downloadable when the bookbag holds a wrapper for the parent asset.
        AssetDetailWrapper bookbagSelection = Bookbag.getWrapper(selectedAsset.asset);

        if (bookbagSelection != null)
            isDownloadable = true;

        return isDownloadable;
    }

    /**
     * Shows the row's pie at 1 and registers it before any status decision. A CANCELED asset is
     * reset and sent to downloadOrLaunchSelection, and then meets the NOT_DOWNLOADED branch below,
     * so downloadOrLaunchSelection runs twice for it. checkStatus runs last for every status.
     */
    private void onDownloadableClick(int groupPosition, int childPosition, View progressBarView, ImageView iconView) {

        BookDetailVO bookVO = getBookParentAtIndex(groupPosition);

        if (bookVO == null) {
            //if apps tries to access from recent item to Assets ( dont have any content to be displayed ( no epubs, no pdfs etc )
            return;
        }

        AssetDetailWrapper selectedAsset = null;

        if (childPosition > -1) {
            selectedAsset = bookVO.getChapterAssets().get(childPosition);
        } else {
            selectedAsset = bookVO.getParentBook();
        }


        CircularProgressBar progressBar = (CircularProgressBar) progressBarView.findViewById(R.id.dl_progress_pie);

        iconView.setVisibility(View.GONE);
        progressBarView.setVisibility(View.VISIBLE);

        setProgressViewProgress(progressBar, 1);

        DownloadProgress inProgress = binder != null ? binder.getDownloadsInProgress() : null;

        if (inProgress != null) {
            inProgress.addProgressView(selectedAsset.getDestinationFilePath(), progressBar);
        }

        if (selectedAsset.getStatus() == AssetDetailWrapper.Status.CANCELED) {
            selectedAsset.markNotDownloaded();
            Bookbag.getWrapper(selectedAsset.asset).markNotDownloaded();

            getBookListAdapter().collapseLastExpandedToc();
            downloadOrLaunchSelection(groupPosition, childPosition);
        }

        // verifies and launches needed dialogs for decision on activities.
        if (selectedAsset.getStatus() == AssetDetailWrapper.Status.NOT_DOWNLOADED) {
            getBookListAdapter().collapseLastExpandedToc();
            downloadOrLaunchSelection(groupPosition, childPosition);
        } else if (selectedAsset.getStatus() == AssetDetailWrapper.Status.DOWNLOADED) {
            downloadOrLaunchSelection(groupPosition, childPosition);
        } else if (selectedAsset.getStatus() == AssetDetailWrapper.Status.DOWNLOADING) {
            // A downloading asset offers the cancel dialog instead of launching.
            promptUserToCancel(selectedAsset, childPosition);
        }

        checkStatus(selectedAsset);
    }

    /**
     * True only when the book's content area is "RD14" and the asset's target audience does not
     * contain the book's edition type.
     */
    public static boolean isRD14ExceptionRule(CEPBookVO cepBookVO, AssetVO assetVO) {
        if (cepBookVO.getiAtlasBook().getBookContentArea().equals("RD14") &&
                !assetVO.getAssetTargetAudience().contains(cepBookVO.getiAtlasBook().getBookEditionType())) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Opens the epub from the asset's unpacked folder, the asset folder plus
     * "/<assetId>_exploded", at chapter 0 with no TOC reference and the given root ID.
     */
    private void launchEpubAsset(List<AssetDetailWrapper> listWrappers, AssetDetailWrapper cepAssets, String rootBookId) {
        String bookRoot = cepAssets.getAssetDir();
        String currentBookDirString = bookRoot + "/" + cepAssets.asset.getiAtlasAsset().getAssetID() + "_exploded";

        binder.openEpub(listWrappers, bookToDisplay, rootBookId, 0, new File(currentBookDirString), null);
    }

    /**
     * The same folder is used as above, but the reader opens at the given group position and TOC
     * reference, with no root ID.
     */
    private void launchEpubAsset(List<AssetDetailWrapper> listWrappers, AssetDetailWrapper cepAssets, int groupPosition, TOCReference tocReference) {
        String bookRoot = cepAssets.getAssetDir();
        String currentBookDirString = bookRoot + "/" + cepAssets.asset.getiAtlasAsset().getAssetID() + "_exploded";
        binder.openEpub(listWrappers, bookToDisplay, null, groupPosition, new File(currentBookDirString), tocReference);
    }

    /**
     * Records the access, reads the last page and builds the reader's BookVO with the teacher or
     * student role. The reader starts only when app permissions are granted and the device is a
     * tablet. A missing or non-numeric page throws NumberFormatException and leaves the page
     * unset.
     */
    private void launchKitaboo(AssetDetailWrapper selectedAsset) {
        AssetDetailWrapper chosenBook = selectedAsset;

        ICrossBookAppDAO.USER_ROLE role = ICrossBookAppDAO.USER_ROLE.STUDENT;

        if (AppConfig.isTeacherRole())
            role = ICrossBookAppDAO.USER_ROLE.TEACHER;

        String lastPageAccessed = null;
        AssetUserDAO assetUserDAO = new AssetUserDAO(getActivity());

        assetUserDAO.updatedLastAccess(chosenBook.asset.getiAtlasAsset().getAssetID(), chosenBook.asset.getBookId());

        lastPageAccessed = assetUserDAO.getLastAccessedPageByUserAndAssetId(
                chosenBook.asset.getiAtlasAsset().getAssetID(), AppConfig.getLastUser());

        BookVO book = new BookVO();

        book.setBookTitle(chosenBook.asset.getiAtlasAsset().getAssetName());
        book.setDestinationRootPath(AppConfig.getAssetsDir().getPath());
        book.setBookID(chosenBook.asset.getBookId());
        book.setProductID(chosenBook.asset.getiAtlasAsset().getAssetID());
        book.setBookEditionType(chosenBook.asset.getiAtlasAsset().getAssetTargetAudience());
        book.setUserRole(role);

        // permission check
        if (PermissionUtil.checkForAppPermissions(getActivity(), getView())) {
            // tablet check
            if (DisplayUtil.isTablet(getActivity())) {

                try {

                    book.setLastPageVisited(Integer.parseInt(lastPageAccessed));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }

                Log.d(LOG_TAG, "launch book (downloaded) " + book.getBookID() + " " + book.getBookTitle());

                BookFactory.LaunchBook(App.getContext(), book, EBookReaderActivity.class);
            }
        }
    }

    /**
     * Opens the HTML reader at the asset folder's index.html, adding "#/<page>/book" when a last
     * page is stored. The path put last under HTML_BOOK_FILEPATH replaces the one added by
     * addFilepathLaunchParams.
     */
    private void launchVSBook(AssetDetailWrapper selectedAsset) {
        AssetDetailWrapper chosenBook = selectedAsset;

        Log.d(LOG_TAG, "Vital Source book to launch (downloaded)");

        AssetUserDAO assetUserDAO = new AssetUserDAO(getActivity());

        assetUserDAO.updatedLastAccess(chosenBook.asset.getiAtlasAsset().getAssetID(), chosenBook.asset.getBookId());

        // we verify what the last page was they accessed for this user.
        String lastPageAccessed = assetUserDAO.getLastAccessedPageByUserAndAssetId(
                chosenBook.asset.getiAtlasAsset().getAssetID(), AppConfig.getLastUser());

        Intent intent = new Intent(getActivity(), Html5BookReader.class);

        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("ASSET_ID", chosenBook.asset.getiAtlasAsset().getAssetID());

        addFilepathLaunchParams(lastPageAccessed, AppConfig.getAssetsDir().getPath(), intent);

        String bookRoot = chosenBook.getAssetDir() + "/index.html";

        if (!TextUtils.isEmpty(lastPageAccessed)) {
            bookRoot = bookRoot + "#" + "/" + lastPageAccessed + "/book";
        }

        intent.putExtra("HTML_BOOK_FILEPATH", bookRoot);

        getActivity().startActivity(intent);
    }

    /**
     * Opens the asset's file in the PDF reader at its last page from AssetHistory, or at page 0
     * when none is stored. An observer for the asset is passed in the launch parameters.
     */
    private void launchPdf(AssetDetailWrapper selectedAsset) {
        final String destination = selectedAsset.getAssetFileData().getFile().getAbsolutePath();
        Log.i(LOG_TAG, "Opening: " + destination);

        Integer lastVisited = AssetHistory.getInstance().getLastPage(selectedAsset.asset.getiAtlasAsset().getAssetID());

        if (lastVisited == null) {
            lastVisited = 0;
        }

        Log.i(LOG_TAG, "Last page for this asset: " + lastVisited);

        Intent intent = new Intent(activity, PDFActivity.class);
        PdfLaunchParams launchParams =
                new PdfLaunchParams(destination, lastVisited, new PdfEventObserverImpl(selectedAsset.asset.getiAtlasAsset()));

        intent.putExtra("EXTRA_PDF_LAUNCH_PARAMS", launchParams);

        if (getActivity() != null) {
            getActivity().startActivity(intent);
            getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        }
    }

    private void notifyAssetListDataSetChanged() {
        getBookListAdapter().notifyDataSetChanged();
    }

    private static void onAnalyticsDispatchEvent(AnalyticsDispatchEvent dispatchEvent) {
        Analytics.trackEvent(dispatchEvent);
    }

    /**
     * Walks every book in the bookbag and resets each DOWNLOADING wrapper through
     * setWrapperNotDownloaded.
     */
    private void resetAllDownloadingAssets() {
        for (CEPBookVO bookVO : Bookbag.getBooks(getActivity())) {
            for (CEPAssetVO assetVO : bookVO.getCepAssets()) {
                AssetDetailWrapper wrapper = Bookbag.getWrapper(assetVO);

                // Only reset assets that are downloading to a not downloaded state
                if (wrapper.isDownloading()) {
                    setWrapperNotDownloaded(wrapper);
                }
            }
        }
    }

    /**
     * Clears the wrapper's progress view and updating entry in DownloadProgress, then shows it as
     * NOT_DOWNLOADED.
     */
    private void setWrapperNotDownloaded(AssetDetailWrapper wrapper) {
        wrapper.markNotDownloaded();

        DownloadProgress inProgress = binder != null ? binder.getDownloadsInProgress() : null;

        if (inProgress != null) {
            inProgress.removeProgressView(wrapper.getDestinationFilename());
            inProgress.removeWrapperFromUpdatingList(wrapper);
        }

        getBookListAdapter().updateWrapperWithNewStatus(wrapper, AssetDetailWrapper.Status.NOT_DOWNLOADED);
    }

    /**
     * Gets the book detail in a particular parent position.
     *
     * @param groupPosition The index.
     * @return The book detail at the position, or null if the group is not a book detail.
     */
    private BookDetailVO getBookParentAtIndex(int groupPosition) {
        // Groups may also be supporting links or section headers.

        Object parentObject = getBookListAdapter().getGroup(groupPosition);
        BookDetailVO parentBookDetailVO = null;

        if (parentObject != null && parentObject instanceof BookDetailVO) {
            parentBookDetailVO = (BookDetailVO) parentObject;
        }

        return parentBookDetailVO;
    }

    /**
     * @return The protected underlying ListAdapter. It will always be an ExpandableBookDetailListAdapter for this view.
     */
    private ExpandableBookDetailListAdapter getBookListAdapter() {
        // Returns null until setAssetList has installed an adapter.
        return (ExpandableBookDetailListAdapter) bookAssetList.getExpandableListAdapter();
    }


    @Subscribe
    public void onResourceResults(ResourceResultEvent event) {
        // Example: a result with no libraries but with assets that survive filtering only logs.
        // Supporting links are recalculated only when libraries are present.
        if (event != null && (hasLibraries(event) || !ResourceControllerJ.hasFilteredAssetsToEmpty(event.getResourceLibrary()))) {
            Log.d(LOG_TAG, "The course has resources");

            if (hasLibraries(event)) {
                Log.d(LOG_TAG, "The course has libraries");

                recalculateSupportingLinks();
            }
        } else {
            Log.d(LOG_TAG, "the course hasn't resources");
        }
    }

    private boolean hasLibraries(ResourceResultEvent event) {
        return event.getResourceLibrary() != null && event.getResourceLibrary().getLibraryLibraries() != null && !event.getResourceLibrary().getLibraryLibraries().isEmpty();
    }

    @Subscribe
    public void onCEPAssetDownloadProgressEvent(CEPAssetDownloadProgressEvent event) {
        updateAssetIndicator(event);
    }

    /**
     * Throttles pie redraws. A DOWNLOADING event 40 ms after the last redraw is skipped, at 120 ms
     * it is drawn, and progress above 99.9 is always drawn. An event for a NOT_DOWNLOADED wrapper
     * switches it to DOWNLOADING instead. The bookbag is synced either way.
     */
    private void updateAssetIndicator(CEPAssetDownloadProgressEvent event) {
        String assetId = event.getAssetDetailWrapper().getDestinationFilePath();

        DownloadProgress downloads = binder != null ? binder.getDownloadsInProgress() : null;
        long currentProgressUpdateTimestamp = System.currentTimeMillis();
        long lastProgressUpdateTimestamp = event.getAssetDetailWrapper().getLastUpdated();
        long timeDifference = currentProgressUpdateTimestamp - lastProgressUpdateTimestamp;

        CircularProgressBar progressBar = null;

        // constrain UI method calls to be executed in this event
        if (event.getAssetDetailWrapper().getStatus() == AssetDetailWrapper.Status.DOWNLOADING && downloads != null &&
                downloads.containsProgressView(assetId)) {
            /** Ensure that we're getting some actual movement on the pie. */
            if (timeDifference >= UPDATE_INTERVAL || event.getProgress() > 99.9f) {
                progressBar = downloads.getProgressViewByDestination(assetId);

                setProgressViewVisibilityForDevice(progressBar);
                setProgressViewProgress(progressBar, (int) event.getProgress());

                event.getAssetDetailWrapper().setLastUpdated(System.currentTimeMillis());
            }
        } else {
            if (event.getAssetDetailWrapper().getStatus() == AssetDetailWrapper.Status.NOT_DOWNLOADED) {
                event.getAssetDetailWrapper().markDownloading();

                getBookListAdapter().updateWrapperWithNewStatus(event.getAssetDetailWrapper(), AssetDetailWrapper.Status.DOWNLOADING);
                event.getAssetDetailWrapper().setLastUpdated(System.currentTimeMillis());
            }
        }

        FileSystemChangesListener.syncBookStatusWithBookbag(event.getAssetDetailWrapper());
    }

    @Subscribe
    public void onUnzipInProgressEvent(CEPAssetUnzipProgressEvent event) {
        String assetId = event.getAssetDetailWrapper().getDestinationFilePath();

        // constrain UI method calls to be executed in this event
        DownloadProgress downloads = binder != null ? binder.getDownloadsInProgress() : null;
        long currentProgressUpdateTimestamp = System.currentTimeMillis();
        long lastProgressUpdateTimestamp = event.getAssetDetailWrapper().getLastUpdated();
        long timeDifference = currentProgressUpdateTimestamp - lastProgressUpdateTimestamp;
        CircularProgressBar progressBar = null;

        if (event.getAssetDetailWrapper().getStatus() == AssetDetailWrapper.Status.UNZIPPING && downloads != null &&
                downloads.containsProgressView(assetId)) {
            // Unzip progress is drawn on top of a base of 95. A reported 3 draws as 98, and
            // anything above 4.9 passes the completion test below.
            double newProgress = 95.0 + event.getProgress();

            // Ensure that we're getting some actual movement on the pie.
            if (timeDifference >= UPDATE_INTERVAL || newProgress > 99.9f) {
                progressBar = downloads.getProgressViewByDestination(assetId);

                setProgressViewVisibilityForDevice(progressBar);
                setProgressViewProgress(progressBar, (int) newProgress);

                event.getAssetDetailWrapper().setLastUpdated(System.currentTimeMillis());
            }
        } else {
            // The first unzip event for a DOWNLOADED_NOT_UNZIPPED wrapper switches it to UNZIPPING
            // without drawing the pie.
            if (event.getAssetDetailWrapper().getStatus() == AssetDetailWrapper.Status.DOWNLOADED_NOT_UNZIPPED) {
                event.getAssetDetailWrapper().markUnzipping();

                getBookListAdapter().updateWrapperWithNewStatus(event.getAssetDetailWrapper(), AssetDetailWrapper.Status.UNZIPPING);
                event.getAssetDetailWrapper().setLastUpdated(System.currentTimeMillis());
            }
        }

        FileSystemChangesListener.syncBookStatusWithBookbag(event.getAssetDetailWrapper());
    }

    @Subscribe
    public void onUpdateWrapperWithNewStatus(UpdateWrapperEvent event) {
        // Lets other components change a row's status through the bus.
        getBookListAdapter().updateWrapperWithNewStatus(event.getWrapper(), event.getStatus());
    }

    @Subscribe
    public void onDispatchAnalyticEvent(OnDispatchAnalyticEvent event) {
        // Resends analytics events posted on the bus, with the book title added from this screen's
        // groups.
        onAnalyticsDispatchEvent(
                new AnalyticsDispatchEvent(
                        event.getEvent(),
                        AnalyticUtils.getAnalyticsBookTitle(event.getWrapper(), bookParents),
                        null
                )
        );
    }

    @Subscribe
    public void onNotifyDownloadFailed(MessageFailedDownloadEvent event) {
        binder.notifyUserDownloadFailed(event.getWrapper(), event.getErrorMessage());

        // Without an error message, clear the failed asset's files.
        if (TextUtils.isEmpty(event.getErrorMessage())) {
            Vector<AssetDetailWrapper> wrappers = new Vector<>();
            wrappers.add(event.getWrapper());
            CEPAssetManager.deleteAssetsWLib(wrappers, false, null);
        }

        // mark it as not downloaded so it can be downloaded again.
        getBookListAdapter().updateWrapperWithNewStatus(event.getWrapper(), AssetDetailWrapper.Status.NOT_DOWNLOADED);
    }

    /**
     * Implemented by the hosting activity. This fragment uses it for download progress tracking,
     * opening epubs, posting work to the UI thread, starting downloads, connection checks, failure
     * messages, book lists and closing the host.
     */
    public interface BookDetailFragmentBinder {
        DownloadProgress getDownloadsInProgress();

        void sendAssetLaunchBroadcast(AssetDetailWrapper selection);

        void openEpub(List<AssetDetailWrapper> listWrappers, CEPBookVO cepBookVO, String rootAssetId, int currentChapterToOpen, File bookDirectory, TOCReference tocReference);

        /**
         * Used by delete, which may run on a worker thread, to update adapter rows safely on the
         * main thread.
         */
        void runThisOnUiThread(Runnable runDirective);

        void downloadAsset(AssetDetailWrapper selectedAsset);

        boolean verifyInternetConnection(final AssetDetailWrapper selection);

        void notifyUserDownloadFailed(AssetDetailWrapper selectedAsset, String message);

        void setWrapperNotDownloaded(AssetDetailWrapper wrapper);

        List<CEPBookVO> getBookList(boolean booksUserPurchased);

        /**
         * The purchased flag is true when current downloads are checked on resume, and false when
         * an asset is checked for updates before launch.
         */
        List<CEPBookVO> getBookList(String bookId, boolean booksUserPurchased);

        void finishActivity();
    }
}
