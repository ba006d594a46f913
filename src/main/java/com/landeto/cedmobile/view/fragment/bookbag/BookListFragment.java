/*
 * Shows the user's bookbag as a list or grid of courses, keeps it current through sync and change
 * notifications, and lets the user open a course, delete its books or accept asset updates.
 * onCreate registers a broadcast receiver that turns batched asset updates into a confirmation
 * dialog, and onDestroy unregisters it. onResume registers a content observer on the book URI and
 * the event bus, loads the cached books and either shows them or starts a sync; onPause removes
 * both registrations. When the sync provider reports a change, the observer reloads the bookbag
 * after a short delay and shows the books, an error, or starts another sync. The chosen layout
 * mode is saved in AppConfig so it survives recreation, and deletion runs on a background task
 * before asset records are removed.
 */
package com.landeto.cedmobile.view.fragment.bookbag;

import analytics.Analytics;
import analytics.AnalyticsDispatchEvent;
import analytics.AnalyticsEnums;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.navigation.fragment.NavHostFragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.landeto.cedmobile.R;
import com.landeto.cedmobile.app.AppConfig;
import com.landeto.cedmobile.controller.bookdetail.BookDownloadEventReceiver;
import com.landeto.cedmobile.controller.bookdetail.DownloadProgress;
import com.landeto.cedmobile.controller.io.BookbagJsonDeserializer;
import com.landeto.cedmobile.controller.io.net.CEPAssetManager;
import com.landeto.cedmobile.controller.io.net.iatlas.sync.BookUpdateReceiver;
import com.landeto.cedmobile.controller.io.net.iatlas.sync.adapter.SyncUtils;
import com.landeto.cedmobile.controller.io.net.iatlas.sync.provider.AbstractContentObserver;
import com.landeto.cedmobile.controller.notifications.MHEUserNotificationManager;
import com.landeto.cedmobile.controller.receivers.OnAuthFailed;
import com.landeto.cedmobile.controller.util.BookFileUtil;
import com.landeto.cedmobile.controller.util.ConnectivityUtil;
import com.landeto.cedmobile.controller.util.CourseUtils;
import com.landeto.cedmobile.controller.util.DisplayUtil;
import com.landeto.cedmobile.model.EPubReader.EPubCache;
import com.landeto.cedmobile.model.dao.asset.AssetUserDAO;
import com.landeto.cedmobile.model.mob.AssetDetailWrapper;
import com.landeto.cedmobile.model.mob.Bookbag;
import com.landeto.cedmobile.model.mob.CEPAssetVO;
import com.landeto.cedmobile.model.mob.CEPBookVO;
import com.landeto.cedmobile.model.mob.TaskCompletedListener;
import com.landeto.cedmobile.view.activity.NavigationActivity;
import com.landeto.cedmobile.view.adapter.bookbag.CourseRecyclerAdapter;
import com.landeto.downloaderlibrary.utils.BusProvider;
import com.landeto.ePubReader.android.models.Book;
import com.squareup.otto.Subscribe;

import java.util.List;
import java.util.Vector;

/**
 * Owns the course recycler view, the swipe-refresh container and the error panel. Every call to
 * showBooks passes mBooks, so the positions the adapter reports on click and delete index into the
 * same list the adapter displays.
 */
public class BookListFragment extends Fragment {

    private static final String LOG_TAG = "BookListFragment";
    // Layout types the book list can be shown in; toggled by the FloatingActionButton.
    public enum LayoutManagerType {
        GRID_LAYOUT_MANAGER,
        LINEAR_LAYOUT_MANAGER
    }
    /**
     * When this argument is true, the fragment starts a refresh with a visible spinner on the next
     * resume. The key is removed after reading, so the refresh fires only once per arguments
     * bundle.
     */
    public static final String BUNDLE_KEY_REFRESH = "com.landeto.cedmobile.view.fragment.bookbag.BUNDLE_KEY_REFRESH";
    //==============================================================================================
    // Fields
    //==============================================================================================
    public static final String ASSET_GROUP_CODE = "E";
    /**
     * The serialization (saved instance state) Bundle key representing the activated item position.
     */
    private static final String STATE_ACTIVATED_POSITION = "activated_position";

    /**
     * Created and registered in onCreate and unregistered in onDestroy; those two calls must stay
     * paired.
     */
    private BookUpdateReceiver bookUpdateReceiver;

    /**
     * Read from the "SSOsuccess" argument. When false, an empty bookbag after a sync shows the
     * error at once; when true, the observer first starts further syncs until numAttempts reaches
     * 2.
     */
    private boolean isUserSSO = false;
    /**
     * One-shot flag, set from the arguments or when onResume finds no cached books, and cleared by
     * the refresh check in onResume or onAttach.
     */
    private boolean refreshOnOpen = false;
    private boolean isTablet = false;

    /**
     * Counts the extra syncs the observer started for an empty bookbag; reset on every resume.
     */
    private int numAttempts = 0;
    /**
     * Display strings resolved once in onCreateView and reused by the no-content dialog and the
     * error panel.
     */
    private String OK;
    private String err_NoBook;
    private String err_NoBookMessage;
    private String bbFail;
    private ProgressBar progress;

    /**
     * Latest bookbag read from Bookbag; replaced on resume and on every observed change.
     */
    private List<CEPBookVO> mBooks;

    /**
     * Kept so onResume and onPause can register and unregister the same observer.
     */
    private ContentResolver resolver;

    /**
     * The current activated item position.
     */
    private int mActivatedPosition = ListView.INVALID_POSITION;
    /**
     * Manager currently installed on the recycler view; span count changes apply only when it is a
     * GridLayoutManager.
     */
    private RecyclerView.LayoutManager recyclerLayoutManager;
    private CourseRecyclerAdapter courseRecyclerAdapter;
    /**
     * Restored from AppConfig on resume, flipped by the FAB and passed to each new adapter so
     * items are built in the matching style.
     */
    private LayoutManagerType currentLayoutManagerType;

    /*
     *  UI elements
     */
    private FloatingActionButton recyclerAction; // can toggle the layout type of books
    private RecyclerView recyclerView; // displays the book list
    private RelativeLayout msgLayout; // display error messages here
    private TextView msgText;
    private Button bbRetry;
    private SwipeRefreshLayout swipeRefreshContainer;
    /**
     * At most one update dialog is kept; a new batch of updates dismisses the one still showing.
     */
    private AlertDialog updateDialog;

    //==============================================================================================
    // Override Methods
    //==============================================================================================
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i(LOG_TAG, "onCreate()");

        resolver = getActivity().getContentResolver();

        // The sync update filter is extended with the two download result actions so the same
        // receiver hears download success and failure as well.
        IntentFilter intentFilter = SyncUtils.getBookUpdateIntentFilter();
        intentFilter.addAction("com.landeto.cedmobile.controller.bookdetail.BookDownloadEventReceiver.INTENT_ASSET_DOWNLOAD_SUCCESS");
        intentFilter.addAction("com.landeto.cedmobile.controller.bookdetail.BookDownloadEventReceiver.INTENT_ASSET_DOWNLOAD_FAILED");
        // The receiver hands the whole batch of updated assets to promptForAllAssetUpdate, which
        // moves to the UI thread itself before building a dialog.
        bookUpdateReceiver = new BookUpdateReceiver(new BookUpdateReceiver.AssetUpdateListener() {
            @Override
            public void onAssetUpdateReceived(List<CEPAssetVO> assets) {
                promptForAllAssetUpdate(assets);
            }
        });

        // From API 33 a receiver of app broadcasts must say whether other apps may send to it.
        if (Build.VERSION.SDK_INT >= 33) {
            getActivity().registerReceiver(bookUpdateReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getActivity().registerReceiver(bookUpdateReceiver, intentFilter);
        }

        if (savedInstanceState != null) {
            int orientation = getResources().getConfiguration().orientation;
        }

    }

    @Override
    public void onResume() {
        Log.i(LOG_TAG, "onResume()");

        // A null mode leaves the type set by onCreateView or by the FAB in place.
        if (AppConfig.getCourseMode() != null) {
            // Restore the current layout manager from previous state (even after recreation or rotation)
            currentLayoutManagerType = LayoutManagerType.valueOf(AppConfig.getCourseMode());
        }

        // Paired with the unregister in onPause, so change callbacks are only received between
        // resume and pause.
        resolver.registerContentObserver(SyncUtils.Book.CONTENT_URI, false, bookbagObserver);

        // Each resume gets a fresh allowance of two extra syncs for an empty bookbag.
        numAttempts = 0; // reset # of attempts
        mBooks = Bookbag.getBooks(getActivity());
        // Cached books are shown only when a previous load happened and the list is non-empty;
        // otherwise a sync is started and refreshOnOpen is set so the spinner below runs while it
        // completes.
        if (BookbagJsonDeserializer.booksHaveBeenPreviouslyLoaded(getActivity())
                && mBooks.size() > 0) {
            showBooks(mBooks);
        } else {
            SyncUtils.Book.syncNow();
            refreshOnOpen = true;
        }

        Analytics.trackScreenView(getActivity(), AnalyticsEnums.AnalyticsView.BOOKBAG,
                AppConfig.getAuthenticationType().getValue());

        Log.i(LOG_TAG, "[onAttach] refreshOnOpen?");
        // Consumes the one-shot flag. performRefresh(true) turns the spinner on and, with no
        // network, turns it off again straight away.
        if (refreshOnOpen) {
            Log.i(LOG_TAG, "[onAttach] Should refresh soon");
            refreshOnOpen = false;
            performRefresh(true);
        } else {
            Log.i(LOG_TAG, "[onAttach] refresh was off");
        }

        super.onResume();
        // Bus registration lets onDispatchAuthFailed stop the spinner; paired with the unregister
        // in onPause.
        BusProvider.getInstance().getBus().register(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setHasOptionsMenu(true); // Report that this fragment would like to participate in populating the options menu --> the call back methods start working
        // The swipe container must exist before onResume, because performRefresh and the observer
        // use it without checks.
        initSwipeRefreshView(view);
        // Arguments are read here, before onResume runs, so a refresh request in them is acted on
        // in the same resume.
        Bundle args = getArguments();
        if (args != null) {
            isUserSSO = args.getBoolean("SSOsuccess");
            refreshOnOpen = args.getBoolean(BUNDLE_KEY_REFRESH);
            if (refreshOnOpen) {
                // Removed so a later view recreation with the same arguments does not refresh
                // again.
                args.remove(BUNDLE_KEY_REFRESH);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.i(LOG_TAG, "onPause");
        // Unregistered in the opposite order of onResume's registrations; both must be undone here
        // to match.
        BusProvider.getInstance().getBus().unregister(this);
        resolver.unregisterContentObserver(bookbagObserver);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.fragment_course_recycler, container, false);
        recyclerAction=rootView.findViewById(R.id.recycler_action);
        recyclerView=rootView.findViewById(R.id.course_recycler_view);

        //resolve strings
        OK=getActivity().getResources().getString(R.string.misc_ok);
        err_NoBook=getActivity().getResources().getString(R.string.error_no_content);
        err_NoBookMessage=getActivity().getResources().getString(R.string.error_no_content_message);
        msgLayout=rootView.findViewById(R.id.msg_layout);
        msgText=rootView.findViewById(R.id.msg_txt);
        bbRetry=rootView.findViewById(R.id.btn_retry);
        recyclerAction=rootView.findViewById(R.id.recycler_action);
        bbFail=getActivity().getResources().getString(R.string.bb_fail);
        progress=rootView.findViewById(R.id.msg_progress);

        // generate layout manager
        // LinearLayoutManager has previously been set as default inside the method!!
        setRecyclerViewLayoutManager(LayoutManagerType.valueOf(AppConfig.getCourseMode()));

        // Called after the layout manager is chosen so the FAB's icon and description match
        // currentLayoutManagerType.
        setFloatingActionButton();
        return rootView;
    }

    private void initSwipeRefreshView(View view) {
        // The entire contents/elements of the course list view will support pull to refresh
        Context context = view.getContext();

        swipeRefreshContainer = view.findViewById(R.id.booklist_fragment_container);
        // These four colors are cycled by the refresh spinner.
        int mhe_red = ContextCompat.getColor(context, R.color.mhe_red);
        int white = ContextCompat.getColor(context, R.color.white);
        int ultraLightGrey = ContextCompat.getColor(context, R.color.mhe_ultra_gray);
        int mhe_brown = ContextCompat.getColor(context, R.color.mhe_brown);
        swipeRefreshContainer.setColorSchemeColors(mhe_red, white, ultraLightGrey, mhe_brown);
        swipeRefreshContainer.setRefreshing(false); // just in case
        // The pull distance that triggers a refresh depends on orientation and is recomputed on
        // configuration changes.
        setSwipeRefreshDistance();
        // A pull gesture already shows the spinner, so false is passed and the refresh proceeds
        // only while the gesture left it refreshing.
        swipeRefreshContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                performRefresh(false);
            }
        });
    }

    /**
     * Starts a sync only when the network is available and the spinner is on; otherwise the
     * spinner is stopped. For example, with showProgressSpinner true and no network, the spinner
     * goes on and immediately off, and no sync starts. A started sync's spinner is later stopped
     * by the bookbag observer or by an auth failure event.
     */
    private void performRefresh(boolean showProgressSpinner) {
        // check for internet
        boolean inetActive = false;
        if (getContext() != null) {
            inetActive = ConnectivityUtil.isWebAvailable(getContext());
        }
        // notify of refresh even if no inet
        if (showProgressSpinner) {
            swipeRefreshContainer.setRefreshing(true);
        }
        if(inetActive && swipeRefreshContainer.isRefreshing()) {
            SyncUtils.Book.syncNow();
        } else {
            swipeRefreshContainer.setRefreshing(false);
        }
    }

    /**
     * Sets RecyclerView's LayoutManager
     */
    private void setRecyclerViewLayoutManager(LayoutManagerType layoutManagerType) {
        // Keeps the first fully visible row across the switch. The cast holds for both modes
        // because GridLayoutManager extends LinearLayoutManager.
        int scrollPosition = 0;
        // If a layout manager has already been set, get current scroll position
        if (recyclerView.getLayoutManager() != null) {
            scrollPosition = ((LinearLayoutManager) recyclerView.getLayoutManager())
                    .findFirstCompletelyVisibleItemPosition();
        }
        // Each mode records the new type and sends a display-mode analytics event.
        switch (layoutManagerType) {
            case GRID_LAYOUT_MANAGER:
                // The grid gets a column count from screen size and orientation; see
                // getSpanCountForOrientation.
                recyclerLayoutManager = new GridLayoutManager(getActivity(), getSpanCountForOrientation());
                currentLayoutManagerType = LayoutManagerType.GRID_LAYOUT_MANAGER;
                Analytics.trackEvent(new AnalyticsDispatchEvent(AnalyticsEnums.AnalyticsEvent.MOBILE_BOOKS_DISPLAY_MODE, AnalyticsEnums.DisplayMode.GRID.getMode(), null));
                break;
            case LINEAR_LAYOUT_MANAGER:
                recyclerLayoutManager = new LinearLayoutManager(getActivity());
                currentLayoutManagerType = LayoutManagerType.LINEAR_LAYOUT_MANAGER;
                Analytics.trackEvent(new AnalyticsDispatchEvent(AnalyticsEnums.AnalyticsEvent.MOBILE_BOOKS_DISPLAY_MODE, AnalyticsEnums.DisplayMode.LIST.getMode(), null));
                break;
            default:
                recyclerLayoutManager = new LinearLayoutManager(getActivity());
                currentLayoutManagerType = LayoutManagerType.LINEAR_LAYOUT_MANAGER;
        }

        // toggleLayoutType takes no target type, so the adapter's item style stays matched only
        // while each call here switches between the two modes.
        if (courseRecyclerAdapter != null) {
            courseRecyclerAdapter.toggleLayoutType();
        }
        recyclerView.setLayoutManager(recyclerLayoutManager);
        recyclerView.scrollToPosition(scrollPosition);
        // Persisted so onResume and onCreateView restore the same mode after recreation or
        // rotation.
        AppConfig.setCourseMode(currentLayoutManagerType);
    }

    /**
     * On Floating Action Button (FAB) click, switch RecyclerView LayoutManager
     */
    private void setFloatingActionButton() {
// update the click behavior
        recyclerAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap flips between the two modes.
                currentLayoutManagerType = (currentLayoutManagerType == LayoutManagerType.GRID_LAYOUT_MANAGER)
                        ? LayoutManagerType.LINEAR_LAYOUT_MANAGER
                        : LayoutManagerType.GRID_LAYOUT_MANAGER;
                setRecyclerViewLayoutManager(currentLayoutManagerType);
                // Runs again to update the icon and content description for the new mode.
                setFloatingActionButton();
            }
        });

        // The icon shows the mode a tap switches to: in list mode it offers the grid, and in grid
        // mode it offers the list.
        if (currentLayoutManagerType == LayoutManagerType.LINEAR_LAYOUT_MANAGER) {
            recyclerAction.setImageResource(R.drawable.ic_action_view_as_grid);
            // so that accessibility tools give correct indication
            recyclerAction.setContentDescription(getResources().getString(R.string.accessibility_action_grid));
        } else { // grid view
            recyclerAction.setImageResource(R.drawable.ic_action_view_as_list);
            // so that accessibility tools give correct indication
            recyclerAction.setContentDescription(getResources().getString(R.string.accessibility_action_list));
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A rotation can change the grid's column count, and the adapter is notified so items
        // rebind with the new layout.
        setLayoutSpanCount();
        if (courseRecyclerAdapter != null) {
            courseRecyclerAdapter.notifyDataSetChanged();
        }

        setSwipeRefreshDistance();
    }

    private void setSwipeRefreshDistance() {

        // The container can be null when this runs before initSwipeRefreshView.
        if (swipeRefreshContainer != null) {
            // determine update trigger distance for swipe refresh
            int displayOrientation = DisplayUtil.getDeviceOrientation(getActivity());
            // Portrait needs a pull of the full display width; otherwise 60% of the width, so a
            // 1920 px wide landscape display triggers at Math.round(1152.0f) = 1152 px.
            if (displayOrientation == Configuration.ORIENTATION_PORTRAIT) {
                // base on full width
                swipeRefreshContainer.setDistanceToTriggerSync(
                        DisplayUtil.getDeviceDisplayWidthInPixels(getActivity()));
            } else {
                // base distance on 60% of width
                swipeRefreshContainer.setDistanceToTriggerSync(
                        Math.round(DisplayUtil.getDeviceDisplayWidthInPixels(getActivity()) * 0.6f));
            }
        }
    }

    private void setLayoutSpanCount() {
        // List mode has no span count, so nothing changes there.
        if (recyclerLayoutManager instanceof GridLayoutManager) {
            GridLayoutManager gridLayoutManager = (GridLayoutManager) recyclerLayoutManager;
            int newSpanCount = getSpanCountForOrientation();
            gridLayoutManager.setSpanCount(newSpanCount);
        }
    }

    private int getSpanCountForOrientation() {
        double displayWidth = DisplayUtil.getDisplaySize(getActivity());
        Log.d(LOG_TAG, "display width " + displayWidth);
        // A display size above 6.0, as reported by DisplayUtil, gives 5 columns in landscape and 4
        // in portrait; otherwise 3 and 2. For example, size 7.0 in portrait gives 4, and size 5.0
        // in landscape gives 3.
        return displayWidth > 6.0 ? (DisplayUtil.getDeviceOrientation(getActivity()) == Configuration.ORIENTATION_LANDSCAPE ? 5 : 4)
                : (DisplayUtil.getDeviceOrientation(getActivity()) == Configuration.ORIENTATION_LANDSCAPE ? 3 : 2);
    }

    /**
     * Prompts user with a indifferent dialog box to confirm deletion of a book. Will delete in the
     * dialog's positive button click.
     *
     * @param position The position of the item to be deleted
     */
    private void promptUserReallyDeleteBook(int position) {
        // The book is captured when the dialog opens, so the delete acts on the tapped book even
        // if mBooks is replaced while the dialog is showing.
        CEPBookVO whichClicked = mBooks.get(position);
        final MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());
        builder.setMessage(R.string.delete_course);
        builder.setPositiveButton(R.string.misc_delete, new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                Context context = getContext();
                // The fragment may have been detached while the dialog was open.
                if (context == null) {
                    return;
                }
                // The label joins the first character of the edition type, the title and a fixed
                // suffix: an edition type of "Digital" and a title of "Biology" give
                // "D:Biology:all course books". An empty edition type makes substring throw here.
                String deleteCourseAnalyticsString =
                        whichClicked.getiAtlasBook().getBookEditionType().substring(0, 1) + ":"
                                + whichClicked.getiAtlasBook().getBookTitle() + ":" + "all course books";
                Analytics.trackEvent(new AnalyticsDispatchEvent(AnalyticsEnums.AnalyticsEvent.MOBILE_BOOKS_DELETE, deleteCourseAnalyticsString, null));
                dialog.dismiss();

                // A null guid sends the task down the whole-book path, which removes every cached
                // ePub and cancels every asset's download.
                BookListFragment.this.onDeleteBook(whichClicked, null,
                        new TaskCompletedListener<Boolean>() {
                            @Override public void onTaskCompleted(final Boolean result) {
                                // Completion can arrive off the UI thread, so hiding the progress
                                // indicator is posted to the UI thread, and only while an activity
                                // is still attached.
                                FragmentActivity actv = BookListFragment.this.getActivity();
                                if (actv != null) {
                                    final Activity finActv = actv;
                                    actv.runOnUiThread(new Runnable() {
                                        @Override public void run() {
                                            if (finActv instanceof NavigationActivity) {
                                                ((NavigationActivity) finActv).hideProgess();
                                            }
                                        }
                                    });
                                }
                                Log.d(LOG_TAG, "Done deleting a book!");
                            }
                        });
            }
        });

        builder.setNegativeButton(R.string.misc_cancel, null);
        builder.show();
    }
    /**
     * Deletes an iAtlas book.
     *
     * @param cepBookVO  The book to delete
     * @param ebookGuid  The guid of a book
     * @param taskCompleted Called when task done
     */
    private void onDeleteBook(CEPBookVO cepBookVO, String ebookGuid, TaskCompletedListener<Boolean> taskCompleted) {
        Context context = this.getContext();
        // Nothing is deleted when the fragment is no longer attached.
        if (context == null) {
          return;
        }
        AssetUserDAO dao = new AssetUserDAO(context);
        List<CEPAssetVO> cepAssets = cepBookVO.getCepAssets();
        // The user records of each asset are deleted synchronously, before the background task
        // starts.
        for (CEPAssetVO asset : cepAssets) {
            dao.deleteAssetUsers(asset.getiAtlasAsset().getAssetID(), asset.getBookId(), getContext());
        }
        DeleteBookTask task = new DeleteBookTask(cepBookVO, ebookGuid, taskCompleted,  this.getContext());
        task.execute();
    }

    /**
     * An Async class to handle deletion. Removes the book's ePubs, cancels running downloads and
     * collects the wrappers of the book's assets, which are then deleted.
     */
    private static class DeleteBookTask extends AsyncTask<Object, Object, Vector<AssetDetailWrapper>> {
        /**
         * Static, so the task holds no reference to the fragment while it runs.
         */
        private CEPBookVO bookToDelete;
        private String bookAssetId;
        private TaskCompletedListener<Boolean> result;

        /**
         * @param cepBookVO  The book to delete
         * @param ebookGuid  The guid of a book
         * @param taskCompleted Called when task done
         */
        DeleteBookTask(CEPBookVO cepBookVO, String ebookGuid, TaskCompletedListener<Boolean> taskCompleted, Context context) {
            bookToDelete = cepBookVO;
            bookAssetId = ebookGuid;
            result = taskCompleted;
        }

        @Override
        protected Vector<AssetDetailWrapper> doInBackground(Object... params) {
            Vector<AssetDetailWrapper> capDet = new Vector<>();

            // With a guid only that one ePub is removed and the result stays empty, so
            // onPostExecute reports success without deleting any assets. Without a guid, every
            // ePub cached for the book id is removed and each asset is cancelled and collected.
            if (!TextUtils.isEmpty(bookAssetId)) {
                BookFileUtil.deleteEPub(bookAssetId);
            } else {
                String bookId = (bookToDelete.getiAtlasBook() != null) ?
                        bookToDelete.getiAtlasBook().getBookID() : null;
                if (!TextUtils.isEmpty(bookId)) {
                    List<Book> epubs = EPubCache.getBooksByBookId(bookId);
                    if (epubs != null && epubs.size() > 0) {
                        for (Book epub : epubs) {
                            BookFileUtil.deleteEPub(epub);
                        }
                    }
                }

                // For each asset: its wrapper is collected for deletion, registered as canceling,
                // and marked not downloaded. When a positive download id is recorded, the system
                // download is removed and its id and progress view are cleared.
                DownloadProgress dp = DownloadProgress.getInstance();
                for (CEPAssetVO cep : bookToDelete.getCepAssets()) {
                    String theAssetID = cep.getiAtlasAsset().getAssetID();

                    capDet.add(Bookbag.getWrapper(cep));
                    dp.addCancelingWrapper(Bookbag.getWrapper(cep));
                    Bookbag.getWrapper(cep).markNotDownloaded();
                    long downloadID = dp.getDownloadId(theAssetID); // check for non zero
                    if (downloadID > 0) {
                        if (BookDownloadEventReceiver.downloadManager != null) {
                            BookDownloadEventReceiver.downloadManager.remove(downloadID);
                        }
                        dp.removeDownloadId(theAssetID);
                        dp.removeProgressView(Bookbag.getWrapper(cep).getDestinationFilename());
                    }
                }
            }
            return capDet;
        }

        @Override
        protected void onPostExecute(Vector<AssetDetailWrapper> aDetList) {
            super.onPostExecute(aDetList);

            // Runs on the UI thread. Collected assets go to CEPAssetManager, which receives the
            // listener; with none collected, the listener is called directly with true.
            if (aDetList.size() > 0) {
                // have our provider de-list assets
                CEPAssetManager.deleteAssetsWLib(aDetList, true, result);
            } else {
                result.onTaskCompleted(true); // no assets actually delete
            }
        }
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);

        Log.i(LOG_TAG, "onAttach()");

        // Set from the attaching activity.
        isTablet = DisplayUtil.isTablet(getActivity());

        Log.i(LOG_TAG, "[onAttach] refreshOnOpen?");
        // Same one-shot check as in onResume; whichever runs first with the flag set clears it.
        if (refreshOnOpen) {
            Log.i(LOG_TAG, "[onAttach] Should refresh soon");
            refreshOnOpen = false;
            performRefresh(true);
        } else {
            Log.i(LOG_TAG, "[onAttach] refresh was off");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.i(LOG_TAG, "onDetach()");
    }

    @Override
    public void onDestroy() {
        // Undoes the registration from onCreate; the activity is still attached here because
        // onDestroy runs before onDetach.
        getActivity().unregisterReceiver(bookUpdateReceiver);
        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.bookbag, menu);
        // The account item uses an action view, so its click is handled by this listener rather
        // than by onOptionsItemSelected.
        MenuItem accountMenuItem = menu.findItem(R.id.action_account);
        View accountMenuView = accountMenuItem.getActionView();
        accountMenuView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                launchAccountView();
            }
        });
        MHEUserNotificationManager.getInstance().hasRemoteNotifications();
        AppConfig.getNotificationRead();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The refresh item starts a sync only when the container exists, the network is available
        // and no refresh is running, so repeated taps do not start overlapping syncs.
        if (item.getItemId() == R.id.action_refresh && swipeRefreshContainer != null
                && ConnectivityUtil.isWebAvailable(getActivity()) && !swipeRefreshContainer.isRefreshing()) {
            if (Build.VERSION.SDK_INT >= 19) {
                swipeRefreshContainer.setAccessibilityLiveRegion(R.id.book_list);
            }
            swipeRefreshContainer.setRefreshing(true);
            SyncUtils.Book.syncNow();
        }
        // The super result is returned whether or not the refresh ran.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.i(LOG_TAG, "onSaveInstanceState()");
        // The position is written only when one was activated.
        if (mActivatedPosition != ListView.INVALID_POSITION) {
            outState.putInt(STATE_ACTIVATED_POSITION, mActivatedPosition);
        }

    }

    /**
     * Otto delivers this only while the fragment is registered, between onResume and onPause. It
     * stops the spinner after an auth failure.
     */
    @Subscribe
    public void onDispatchAuthFailed(OnAuthFailed onAuthFailed) {
        swipeRefreshContainer.setRefreshing(false);

    }

    //==============================================================================================
    // Methods
    //==============================================================================================
    private void showBooks(List<CEPBookVO> books) {

        // The missing-assets report is sent once, after which reportBooksNotAvailable clears the
        // AppConfig flag.
        if (AppConfig.getReportBooksNotAvailable()) {
            reportBooksNotAvailable(books);
        }

        // An empty list leaves the current adapter and the message panel as they are.
        if (books.size() > 0) {
            // A new adapter is built on each call with the current layout type, so its item style
            // starts in step with the layout manager.
            courseRecyclerAdapter = new CourseRecyclerAdapter(getActivity(), books, currentLayoutManagerType);
            recyclerView.setAdapter(courseRecyclerAdapter);
            msgLayout.setVisibility(View.GONE);

            courseRecyclerAdapter.setOnCourseSelectedListener(new CourseRecyclerAdapter.OnCourseSelectedListener() {
                    @Override public void onItemSelect(View view, int position) {
                        if (swipeRefreshContainer == null) {
                            Log.d(LOG_TAG, "[onItemSelect] swipeRefreshContainer null");
                            return;
                        }
                        // Taps are refused while a refresh runs, because the list and its
                        // positions may be replaced when the refresh ends.
                        if (swipeRefreshContainer.isRefreshing()) {
                            Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.alert_bookbag_refreshing), Toast.LENGTH_LONG).show();
                            return;
                        }

                        // The course opens when any one of the three checks finds content; the
                        // no-content dialog shows only when all three are false.
                        boolean hasBooks = courseRecyclerAdapter.hasBooks(mBooks.get(position), BookListFragment.ASSET_GROUP_CODE);
                        boolean hasResources = BookFileUtil.hasResources(mBooks.get(position));
                        boolean hasCourseBooks = CourseUtils.Companion.hasBooks(mBooks.get(position), getActivity());
                        if (!hasBooks && !hasResources && !hasCourseBooks) {
            final MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());
                            builder.setTitle(err_NoBook)
                                    .setMessage(err_NoBookMessage)
                                    .setPositiveButton(OK, null);
                            AlertDialog bookAlert = builder.create();
                            bookAlert.show();
                        } else {
                            // books is the same list as mBooks, so position picks the book that
                            // was tapped.
                            BookListFragment.this.actionToBookListFragment(books.get(position));
                        }
                }

                    @Override public void onItemDelete(View view, int position) {
                        Log.d(LOG_TAG, "prompt user to really delete books");
                        promptUserReallyDeleteBook(position); // local deletion
                    }
                });
        }
    }

    private void showError(String errorMessage, boolean showRetry) {
        // The spinner is hidden and the message shown; the retry button appears only when asked
        // for.
        msgLayout.setVisibility(View.VISIBLE);
        progress.setVisibility(View.INVISIBLE);
        msgText.setText(errorMessage);
        if (showRetry) {
            bbRetry.setVisibility(View.VISIBLE);
            bbRetry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    retry(view);
                }
            });
        } else {
            bbRetry.setVisibility(View.INVISIBLE);
        }
    }

    public void retry(View button) {
        // Shows the loading state and starts a sync; the observer replaces this state with books
        // or an error once the sync reports.
        progress.setVisibility(View.VISIBLE);
        msgText.setText(R.string.bb_loading);
        bbRetry.setVisibility(View.INVISIBLE);
        SyncUtils.Book.syncNow();
    }

    /**
     * Update to an asset is prompted with this dialog box. The meat of the update is called from
     * inside here so user can cancel update (and delete asset stub)
     *
     * @param updAssets All of the arrays to update, batched together
     *
     */
    private void promptForAllAssetUpdate(final List<CEPAssetVO> updAssets) {
        // The receiver can call this from a non-UI thread, and dialogs must be built and shown on
        // the UI thread.
        getActivity().runOnUiThread(new Runnable() { // dialogs are shown on the UI thread
            @Override
            public void run() {
                // Only the latest batch of updates is offered; an older dialog still showing is
                // dismissed first.
                if (updateDialog != null && updateDialog.isShowing()) {
                    updateDialog.dismiss();
                    updateDialog = null;
                }
                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(
                        getActivity()).setMessage(R.string.update_all_books)
                        .setPositiveButton(R.string.misc_ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Only the positive button reaches this listener, since
                                        // the negative button has none.
                                        switch (which) {
                                            case DialogInterface.BUTTON_POSITIVE:

                                                DownloadProgress dp = DownloadProgress.getInstance();

                                                for (CEPAssetVO cepAssetVO : updAssets) {
                                                    // Each asset gets a new wrapper that is marked not
                                                    // downloaded and registered as updating before the
                                                    // session is checked.
                                                    AssetDetailWrapper assetDetailWrapper = new AssetDetailWrapper(cepAssetVO);
                                                    assetDetailWrapper.markNotDownloaded();

                                                    dp.addUpdatingWrapper(assetDetailWrapper);
                                                    // After the session check, the asset is updated
                                                    // through CEPAssetManager; on failure that one
                                                    // wrapper is deleted with no completion listener.
                                                    BookDetailFragment
                                                            .verifySessionAndDownloadAsync(assetDetailWrapper,
                                                                    new BookDetailFragment.SessionVerifyDlCallback() {
                                                                        @Override
                                                                        public void download(
                                                                                AssetDetailWrapper adw) {
                                                                            CEPAssetManager
                                                                                    .updateAssetWLib(adw,
                                                                                            BookListFragment.this.getActivity());
                                                                        }

                                                                        @Override public void downloadFailed(
                                                                                AssetDetailWrapper adw,
                                                                                String msg) {
                                                                            Vector<AssetDetailWrapper> vAdw = new Vector<>();
                                                                            vAdw.add(adw);
                                                                            CEPAssetManager
                                                                                    .deleteAssets(vAdw,
                                                                                            null);
                                                                        }
                                                                    }, BookListFragment.this.getActivity());
                                                }
                                                break;
                                        }
                                    }
                                }).setNegativeButton(R.string.misc_cancel, null);
                updateDialog = builder.create();
                updateDialog.show();

            }
        });

    }

    private void launchAccountView() {
        // Navigates to the account destination.
        actionToBookDetailActivity();
    }
    /**
     * Reports (to Analytics) list of books that have no assets
     * @param theBooks the books to check
     */
    private void reportBooksNotAvailable(List<CEPBookVO> theBooks) {
        String epubNotAvailable;
        for (CEPBookVO bookVO : theBooks) {
            // Only books with zero assets are reported, each with a label such as "D:Biology"
            // built from the first character of the edition type and the title.
            if (bookVO.getCepAssets().size() == 0) {
                epubNotAvailable =
                        bookVO.getiAtlasBook().getBookEditionType().substring(0, 1) + ":"
                                + bookVO.getiAtlasBook().getBookTitle();
                Analytics.trackEvent(new AnalyticsDispatchEvent(AnalyticsEnums.AnalyticsEvent.MOBILE_BOOKS_NOT_AVAILABLE, epubNotAvailable, null));
            }
        }
        // Cleared so the report is sent once, until AppConfig sets the flag again.
        AppConfig.setReportBooksNotAvailable(false);
    }

    private void actionToBookListFragment(CEPBookVO bookVO){
        Bundle args = new Bundle();
        // The book travels as a Serializable under "ARG_BOOK" to the book detail destination.
        args.putSerializable("ARG_BOOK", bookVO);
        NavHostFragment.findNavController(this).navigate(R.id.action_booksListFragment_to_bookDetailActivity, args);
    }

    private void actionToBookDetailActivity(){
        NavHostFragment.findNavController(this).navigate(R.id.action_booksListFragment_to_accountFragment);
    }

    /**
     * Registered on the book content URI between onResume and onPause. Each change reloads the
     * bookbag on the UI thread after a 100 ms delay.
     */
    ContentObserver bookbagObserver = new AbstractContentObserver() {

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            Log.i(LOG_TAG, "Bookbag loaded");

            BookListFragment.this.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The spinner is stopped before the visibility check, so it stops even
                            // when the fragment is no longer shown.
                            swipeRefreshContainer.setRefreshing(false); // end animation

                            // The fragment may be detached or hidden by the time the delayed run
                            // fires.
                            if (getActivity() == null || !isVisible()) {
                                return;
                            }
                            mBooks = Bookbag.getBooks(getActivity());

                            Log.d(LOG_TAG, " size of books: " + mBooks.size());

                            FragmentActivity actv = getActivity();
                            if (actv instanceof NavigationActivity) {
                                ((NavigationActivity) actv).hideProgess();
                            }
                            // check if there is an error
                            if ((!isUserSSO || numAttempts == 2) && mBooks.size() == 0) {
                            showError(BookListFragment.this.getActivity().getResources().getString(R.string.bb_none), false);
                            } else if (mBooks.size() > 0) {
                                showBooks(mBooks);
                        } else {
                            SyncUtils.Book.syncNow();
                            numAttempts++;
                        }
                    }
                    }, 100);
                }
            });
        }
    };
}
