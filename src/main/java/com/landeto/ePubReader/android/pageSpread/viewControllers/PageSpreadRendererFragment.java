/*
 * Renders one page of a fixed-layout book as a ViewPager page: either a single portrait spine item
 * or a landscape pair of left and right items, shown in a PageSpreadWebView. onCreate picks
 * portrait or landscape from the item's type and builds the PageSpreadPresenter. onCreateView
 * inflates the views, wires the Firebase annotation listeners for each side, and prepares the
 * download controls. When the pager makes the page visible while it is resumed, onVisible checks
 * which chapters are downloaded, shows a download panel for each missing side, and locks pager
 * scrolling toward that side. The TransactionStateUIListener callbacks then drive the progress
 * bars, and onDownloadComplete hides the panels, unlocks scrolling and refreshes the adapter.
 */
package com.landeto.ePubReader.android.pageSpread.viewControllers;

import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.example.readerlib.R;
import com.firebase.client.DataSnapshot;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;
import com.google.gson.Gson;
import com.landeto.ePubReader.android.base.BaseSDKFragment;
import com.landeto.ePubReader.android.customViews.LockableViewPager;
import com.landeto.ePubReader.android.downloadLink.utils.LinkResolver;
import com.landeto.ePubReader.android.downloadLink.utils.PageSpreadOnLinkResolvedListener;
import com.landeto.ePubReader.android.events.DismissJSContextMenuEvent;
import com.landeto.ePubReader.android.events.JavascriptWindowEvent;
import com.landeto.ePubReader.android.events.ShowJSContextMenuEvent;
import com.landeto.ePubReader.android.firebase.FirebaseListenerContainer;
import com.landeto.ePubReader.android.internal.ReaderCore;
import com.landeto.ePubReader.android.internal.TransactionStateUIListener;
import com.landeto.ePubReader.android.models.Book;
import com.landeto.ePubReader.android.models.DataSourceContainer;
import com.landeto.ePubReader.android.models.FirebaseContext;
import com.landeto.ePubReader.android.models.TransactionState;
import com.landeto.ePubReader.android.pageSpread.customView.PageSpreadWebView;
import com.landeto.ePubReader.android.pageSpread.customView.PageSpreadWebViewEventsListener;
import com.landeto.ePubReader.android.pageSpread.models.PageSpreadSpineItemLandscape;
import com.landeto.ePubReader.android.pageSpread.models.PageSpreadSpineItemPortrait;
import com.landeto.ePubReader.android.pageSpread.models.PageSpreadViewPagerItem;
import com.landeto.ePubReader.android.pageSpread.presenter.PageSpreadContracts;
import com.landeto.ePubReader.android.pageSpread.presenter.PageSpreadPresenter;
import com.landeto.ePubReader.android.toc.events.TocItemClickedFragmentEvent;
import com.landeto.ePubReader.android.toc.events.TocItemDeletedFragmentEvent;
import com.landeto.ePubReader.android.utils.BusProvider;
import com.landeto.ePubReader.android.utils.Constants;
import com.landeto.ePubReader.android.utils.FullScreenViewToggler;
import com.landeto.ePubReader.android.utils.JSUtils;
import com.landeto.ePubReader.android.utils.ViewUtils;
import com.landeto.ePubReader.android.viewRenderer.utils.AnnotationsPopupManager;
import com.landeto.ePubReader.android.viewRenderer.utils.IFrameJSExecutor;
import com.landeto.ePubReader.android.viewRenderer.utils.JavaScriptExecutor;
import com.landeto.ePubReader.android.viewRenderer.viewController.RendererActivity;
import com.mikhaellopez.circularprogressbar.CircularProgressBar;
import com.squareup.otto.Subscribe;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

import static android.view.View.GONE;

public class PageSpreadRendererFragment extends BaseSDKFragment implements PageSpreadContracts.ViewContract,
        PageSpreadWebViewEventsListener {

    /**
     * Returns the executor built in setUpFirebaseHandlers, so it is null until onCreateView has
     * run.
     */
    public JavaScriptExecutor getJsExecutor() {
        return jsExecutor;
    }

    /**
     * Implemented by the hosting activity so this page can lock or unlock the pager, toggle
     * full-screen UI and navigate. It is only picked up when the activity implements it; otherwise
     * callbacks stays null and onVisible does nothing.
     */
    public interface ActivityCallbacks {
        void lockScrolling();
        void lockScrollingTo(LockableViewPager.Dir direction);
        boolean scrolledFromPrevious();
        void unlockScrolling();
        void unlockScrollingTo(LockableViewPager.Dir direction);
        void showFullScreenUI();
        void hideFullScreenUI();
        void refreshAdapter();
        void navigateTo(long pageNumber);
    }

    /**
     * Names a download slot: a half of a landscape spread or the single portrait page. It selects
     * the views, the listener and the presenter data source that belong to that slot.
     */
    public enum DownloadPage {
        RIGHT,
        LEFT,
        PORTRAIT
    }

    /**
     * The item is stored straight into a field rather than the arguments bundle, and onCreate
     * reads it from there.
     */
    public static PageSpreadRendererFragment createInstance(PageSpreadViewPagerItem item){
        final PageSpreadRendererFragment fragment = new PageSpreadRendererFragment();
        fragment.pageSpreadViewPagerItem = item;
        return fragment;
    }
    private static final String TAG = PageSpreadRendererFragment.class.getSimpleName();

    private View rootView;
    private PageSpreadWebView pageSpreadWebView;
    private ProgressBar loadingProgressBar;
    /**
     * Either a PageSpreadSpineItemLandscape holding two halves or a PageSpreadSpineItemPortrait;
     * every non-landscape branch in this class casts it to the portrait type.
     */
    private PageSpreadViewPagerItem pageSpreadViewPagerItem;
    private PageSpreadContracts.PresenterContract presenterContract;
    /**
     * Listener container for the left half, or for the only item of a portrait page; the right
     * container is created only for landscape spreads.
     */
    private FirebaseListenerContainer leftListenerContainer;
    private FirebaseListenerContainer rightListenerContainer;
    private JavaScriptExecutor jsExecutor;

    //portrait VIEWS
    private CircularProgressBar downloadProgressPortrait;
    private ImageView downloadStopPortrait;
    private TextView downloadStartPortrait;
    private ViewGroup portraitDownloadViews;

    //landscape VIEWS
    private CircularProgressBar downloadProgressLeft;
    private CircularProgressBar downloadProgressRight;
    private ImageView downloadStopLeft;
    private ImageView downloadStopRight;
    private TextView downloadStartLeft;
    private TextView downloadStartRight;
    private ViewGroup landscapeDownloadViews;
    private ViewGroup downloadLeftChapterView;
    private ViewGroup downloadRightChapterView;
    private ActivityCallbacks callbacks;

    /**
     * Snapshot of the spread's download state taken in onVisible. onDownloadComplete switches on
     * it to decide which panels to hide, then re-reads it from the item.
     */
    private PageSpreadSpineItemLandscape.DownloadedPages downloadedPages;

    //states
    private boolean contentIsLandscape;
    /**
     * Static, so every instance shares these values: setupDownloadViews asks the presenter only
     * while a value is still zero or below, and later fragments reuse the first positive sizes.
     */
    private static int iFrameWidth, iFrameHeight;

    /**
     * Drives the left half's progress bar and reports completion as LEFT; cancellation changes
     * nothing on screen.
     */
    private TransactionStateUIListener leftListener = new TransactionStateUIListener() {
        @Override
        public void onTransactionFinished(DataSourceContainer dataSrc) {
            onDownloadComplete(DownloadPage.LEFT, dataSrc.getPackageIndex());
        }

        @Override
        public void onTransactionInProgress(DataSourceContainer dataSrc) {
            downloadProgressLeft.setProgress(dataSrc.getTransactionProgress());
        }

        @Override
        public void onTransactionCancelled(DataSourceContainer dataSrc) {

        }
    };

    /**
     * Same as leftListener but bound to the right progress bar and reporting RIGHT.
     */
    private TransactionStateUIListener rightListener = new TransactionStateUIListener() {
        @Override
        public void onTransactionFinished(DataSourceContainer dataSrc) {
            onDownloadComplete(DownloadPage.RIGHT, dataSrc.getPackageIndex());
        }

        @Override
        public void onTransactionInProgress(DataSourceContainer dataSrc) {
            downloadProgressRight.setProgress(dataSrc.getTransactionProgress());
        }

        @Override
        public void onTransactionCancelled(DataSourceContainer dataSrc) {

        }
    };

    /**
     * Listener for a portrait page, passed to the presenter by setupDataSource for the PORTRAIT
     * slot.
     */
    TransactionStateUIListener portraitListener = new TransactionStateUIListener() {
        @Override
        public void onTransactionFinished(DataSourceContainer dataSrc) {
            onDownloadComplete(DownloadPage.PORTRAIT, dataSrc.getPackageIndex());
        }

        @Override
        public void onTransactionInProgress(DataSourceContainer dataSrc) {
            downloadProgressPortrait.setProgress(dataSrc.getTransactionProgress());
        }

        @Override
        public void onTransactionCancelled(DataSourceContainer dataSrc) {

        }
    };

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fixed once here; every later branch between the landscape and portrait views and casts
        // depends on it.
        contentIsLandscape = pageSpreadViewPagerItem instanceof PageSpreadSpineItemLandscape;
        // Starts hidden: the override below runs onVisible only on a true hint, so nothing happens
        // until the pager marks this page visible.
        setUserVisibleHint(false);
        // The presenter must exist before onCreateView, which calls prepareForFirstLaunch and
        // reads iframe sizes from it.
        setupPresenter();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Without this, callbacks stays null, and onVisible skips all locking and download setup.
        if (getActivity() instanceof ActivityCallbacks) callbacks = (ActivityCallbacks) getActivity();
        rootView = inflater.inflate(R.layout.fragment_page_spread_layout, container, false);
        rootView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        inflateChildViews();
        // Shows the book cover until onVisible decides whether this page needs download panels
        // instead.
        setCoverBackground();
        // Needs pageSpreadWebView from inflateChildViews, because the JS executor it creates is
        // bound to that view.
        setUpFirebaseHandlers();
        presenterContract.prepareForFirstLaunch(pageSpreadViewPagerItem);
        // The web view stays invisible while the presenter has no iframe content; loadUrl and
        // onTocItemClicked make it visible later.
        pageSpreadWebView.setVisibility(presenterContract.iFramesAreEmpty() ? View.INVISIBLE : View.VISIBLE);
        // Runs after prepareForFirstLaunch, so the presenter can report iframe sizes for the
        // landscape panels.
        setupDownloadViews();
        return rootView;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Both conditions are needed: a hint that arrives before the fragment is resumed does not
        // run onVisible here.
        if(isVisibleToUser && isResumed())
            onVisible();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Undoes the registrations made while the view was created; the null checks cover pages
        // where a side's container was never built.
        BusProvider.unregister(presenterContract);
        unregisterListenerSubscribers(leftListenerContainer);
        unregisterListenerSubscribers(rightListenerContainer);
        if (leftListenerContainer != null)
            leftListenerContainer.stopListeningForFirebaseEvents();
        if (rightListenerContainer != null)
            rightListenerContainer.stopListeningForFirebaseEvents();
    }

    private void inflateChildViews(){
        pageSpreadWebView =  rootView.findViewById(R.id.page_spread_webview);
        loadingProgressBar = rootView.findViewById(R.id.loading_progress_bar);

        landscapeDownloadViews = rootView.findViewById(R.id.landscape_layout);
        portraitDownloadViews = rootView.findViewById(R.id.portrait_layout);
        downloadLeftChapterView = rootView.findViewById(R.id.left_download_page);
        downloadRightChapterView = rootView.findViewById(R.id.right_download_page);
        downloadProgressLeft = rootView.findViewById(R.id.left_download_progress);
        downloadProgressRight = rootView.findViewById(R.id.right_download_progress);
        downloadProgressPortrait = rootView.findViewById(R.id.download_progress);
        downloadStartLeft = rootView.findViewById(R.id.left_download_start);
        downloadStartRight = rootView.findViewById(R.id.right_download_start);
        downloadStartPortrait = rootView.findViewById(R.id.download_start);
        downloadStopLeft = rootView.findViewById(R.id.left_download_stop);
        downloadStopRight = rootView.findViewById(R.id.right_download_stop);
        downloadStopPortrait = rootView.findViewById(R.id.download_stop);

        pageSpreadWebView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // Lets this fragment receive page-load progress and link-click events from the web view.
        pageSpreadWebView.addEventsListener(this);
        if (getActivity() instanceof FullScreenViewToggler) {
            pageSpreadWebView.setFullScreenViewToggler((FullScreenViewToggler) getActivity());
        }
    }

    /**
     * The same listener is put on both the start and the stop control of a slot, so the presenter
     * decides whether a click starts or stops the transfer. A returned NOT_STARTED switches the
     * slot to the stop button and a zeroed progress bar. PROCESSING switches it back to the start
     * label. Any other state leaves the views unchanged.
     */
    private View.OnClickListener getDownloadClickListener(DownloadPage whichClickedView) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TransactionState transactionState = presenterContract.toggleDownload(whichClickedView);
                if (transactionState == TransactionState.NOT_STARTED) {
                    switchDownloadViews(true, whichClickedView);
                } else if (transactionState == TransactionState.PROCESSING) {
                    switchDownloadViews(false, whichClickedView);
                }
            }
        };
    }

    protected void onVisible() {
        // All directions are unlocked first, so locks left over from an earlier visit are cleared
        // before this visit applies its own.
        if (pageSpreadViewPagerItem != null && callbacks != null) {
            callbacks.unlockScrolling();
            callbacks.unlockScrollingTo(LockableViewPager.Dir.LEFT);
            callbacks.unlockScrollingTo(LockableViewPager.Dir.RIGHT);
            if (contentIsLandscape) {
                portraitDownloadViews.setVisibility(GONE);
                PageSpreadSpineItemLandscape item = (PageSpreadSpineItemLandscape) pageSpreadViewPagerItem;
                downloadedPages = item.getDownloadedPages();
                // Each case decides the panels, the cover and the scroll lock for the spread's
                // current download state.
                switch (downloadedPages) {
                    // Nothing is missing, so the download panels are hidden and the cover is shown
                    // behind the pages.
                    case BOTH:
                    case COVER:
                        landscapeDownloadViews.setVisibility(GONE);
                        setCoverBackground();
                        break;
                    // Both halves are missing, but only one start label is shown.
                    // onDownloadComplete hides both panels for this state, so a single download
                    // clears the whole spread.
                    case NEITHER_SAME:
                        landscapeDownloadViews.setVisibility(View.VISIBLE);
                        downloadLeftChapterView.setVisibility(View.VISIBLE);
                        downloadRightChapterView.setVisibility(View.VISIBLE);
                        callbacks.hideFullScreenUI();
                        clearCoverBackground();
                        // Arriving from the previous page locks forward (RIGHT) scrolling and
                        // offers the left side; otherwise LEFT is locked and the right side is
                        // offered.
                        if (callbacks.scrolledFromPrevious()) {
                            callbacks.lockScrollingTo(LockableViewPager.Dir.RIGHT);
                            downloadStartLeft.setVisibility(View.VISIBLE);
                            downloadStartRight.setVisibility(GONE);
                            // Removes the panel-level click listener on the side whose label is
                            // hidden.
                            downloadRightChapterView.setOnClickListener(null);
                            DataSourceContainer spineItemLeft = ReaderCore.getInstance().getBook().getDataSources().get(item.getLeftItem().getChapterIndex());
                            downloadStartLeft.setText(spineItemLeft.getDataSrcTitle());
                            setupDataSource(DownloadPage.LEFT);
                        } else {
                            callbacks.lockScrollingTo(LockableViewPager.Dir.LEFT);
                            downloadStartLeft.setVisibility(GONE);
                            downloadStartRight.setVisibility(View.VISIBLE);
                            downloadLeftChapterView.setOnClickListener(null);
                            DataSourceContainer spineItemRight = ReaderCore.getInstance().getBook().getDataSources().get(item.getRightItem().getChapterIndex());
                            downloadStartRight.setText(spineItemRight.getDataSrcTitle());
                            setupDataSource(DownloadPage.RIGHT);
                        }
                        break;
                    // Each half has its own chapter, so both labels and both data sources are set
                    // up. The lock still follows the direction of arrival.
                    case NEITHER_DIFF:
                        landscapeDownloadViews.setVisibility(View.VISIBLE);
                        callbacks.hideFullScreenUI();
                        clearCoverBackground();
                        if (callbacks.scrolledFromPrevious()) {
                            callbacks.lockScrollingTo(LockableViewPager.Dir.RIGHT);
                        } else callbacks.lockScrollingTo(LockableViewPager.Dir.LEFT);
                        downloadLeftChapterView.setVisibility(View.VISIBLE);
                        downloadStartLeft.setVisibility(View.VISIBLE);
                        DataSourceContainer spineItemLeft = ReaderCore.getInstance().getBook().getDataSources().get(item.getLeftItem().getChapterIndex());
                        downloadStartLeft.setText(spineItemLeft.getDataSrcTitle());

                        downloadRightChapterView.setVisibility(View.VISIBLE);
                        downloadStartRight.setVisibility(View.VISIBLE);
                        DataSourceContainer spineItemRight = ReaderCore.getInstance().getBook().getDataSources().get(item.getRightItem().getChapterIndex());
                        downloadStartRight.setText(spineItemRight.getDataSrcTitle());

                        setupDataSource(DownloadPage.LEFT);
                        setupDataSource(DownloadPage.RIGHT);
                        break;
                    // Only the left half needs downloading here: the right panel is hidden and
                    // LEFT scrolling stays locked until that download completes.
                    case RIGHT:
                        landscapeDownloadViews.setVisibility(View.VISIBLE);
                        callbacks.lockScrollingTo(LockableViewPager.Dir.LEFT);
                        callbacks.hideFullScreenUI();
                        clearCoverBackground();
                        downloadRightChapterView.setVisibility(GONE);
                        downloadLeftChapterView.setVisibility(View.VISIBLE);
                        DataSourceContainer spineItem = ReaderCore.getInstance().getBook().getDataSources().get(item.getLeftItem().getChapterIndex());
                        downloadStartLeft.setText(spineItem.getDataSrcTitle());
                        setupDataSource(DownloadPage.LEFT);
                        break;
                    // Mirror of the RIGHT case: only the right half is offered for download, and
                    // RIGHT scrolling is locked.
                    case LEFT:
                        landscapeDownloadViews.setVisibility(View.VISIBLE);
                        callbacks.lockScrollingTo(LockableViewPager.Dir.RIGHT);
                        callbacks.hideFullScreenUI();
                        clearCoverBackground();
                        downloadLeftChapterView.setVisibility(GONE);
                        downloadRightChapterView.setVisibility(View.VISIBLE);
                        DataSourceContainer spineItem2 = ReaderCore.getInstance().getBook().getDataSources().get(item.getRightItem().getChapterIndex());
                        downloadStartRight.setText(spineItem2.getDataSrcTitle());
                        setupDataSource(DownloadPage.RIGHT);
                        break;
                }
            } else {
                landscapeDownloadViews.setVisibility(GONE);
                PageSpreadSpineItemPortrait item = (PageSpreadSpineItemPortrait) pageSpreadViewPagerItem;
                // A portrait item with a non-empty url counts as available and shows the cover;
                // otherwise the download panel is shown and scrolling is locked by direction of
                // arrival.
                if (item != null && !TextUtils.isEmpty(item.getUrl())) {
                    portraitDownloadViews.setVisibility(GONE);
                    setCoverBackground();
                } else {
                    portraitDownloadViews.setVisibility(View.VISIBLE);
                    downloadStartPortrait.setVisibility(View.VISIBLE);
                    clearCoverBackground();
                    callbacks.hideFullScreenUI();
                    if (callbacks.scrolledFromPrevious()) {
                        callbacks.lockScrollingTo(LockableViewPager.Dir.RIGHT);
                    } else callbacks.lockScrollingTo(LockableViewPager.Dir.LEFT);
                    DataSourceContainer spineItem = ReaderCore.getInstance().getBook().getDataSources().get(item.getChapterIndex());
                    // The title is set only when the book has a data source at that chapter index.
                    if(spineItem != null) {
                        downloadStartPortrait.setText(spineItem.getDataSrcTitle());
                    }
                    setupDataSource(DownloadPage.PORTRAIT);
                }
            }
        }
    }

    /**
     * Toggles one slot between its start label and its stop button plus progress bar. The bar is
     * reset to 0 either way. For example, (true, LEFT) hides downloadStartLeft and shows
     * downloadStopLeft and downloadProgressLeft at 0.
     */
    private void switchDownloadViews(boolean showProgressBar, DownloadPage whichClickedView) {
        if (whichClickedView == DownloadPage.RIGHT) {
            downloadStartRight.setVisibility(showProgressBar ? GONE : View.VISIBLE);
            downloadStopRight.setVisibility(showProgressBar ? View.VISIBLE : GONE);
            downloadProgressRight.setVisibility(showProgressBar ? View.VISIBLE : GONE);
            downloadProgressRight.setProgress(0);
        }
        if (whichClickedView == DownloadPage.LEFT) {
            downloadStartLeft.setVisibility(showProgressBar ? GONE : View.VISIBLE);
            downloadStopLeft.setVisibility(showProgressBar ? View.VISIBLE : GONE);
            downloadProgressLeft.setVisibility(showProgressBar ? View.VISIBLE : GONE);
            downloadProgressLeft.setProgress(0);
        }
        if (whichClickedView == DownloadPage.PORTRAIT) {
            downloadStartPortrait.setVisibility(showProgressBar ? GONE : View.VISIBLE);
            downloadStopPortrait.setVisibility(showProgressBar ? View.VISIBLE : GONE);
            downloadProgressPortrait.setVisibility(showProgressBar ? View.VISIBLE : GONE);
            downloadProgressPortrait.setProgress(0);
        }
    }

    /**
     * Hides the panels that the finished download satisfies and releases the matching scroll
     * locks, based on the snapshot taken in onVisible.
     */
    private void onDownloadComplete(DownloadPage whichDataSrcDownloaded, int packageIndex) {
        if (pageSpreadViewPagerItem == null) return;
        if (contentIsLandscape) {
            PageSpreadSpineItemLandscape item = (PageSpreadSpineItemLandscape) pageSpreadViewPagerItem;
            switch (downloadedPages) {
                case BOTH:
                case COVER:
                    break;
                // A single completion clears both halves and both directions for this state.
                case NEITHER_SAME:
                    downloadLeftChapterView.setVisibility(GONE);
                    downloadRightChapterView.setVisibility(GONE);
                    callbacks.unlockScrollingTo(LockableViewPager.Dir.RIGHT);
                    callbacks.unlockScrollingTo(LockableViewPager.Dir.LEFT);
                    break;
                case NEITHER_DIFF:
                    // Only the finished side is hidden and unlocked. A RIGHT completion hides the
                    // right panel and unlocks RIGHT, while the left panel stays until its own
                    // download finishes.
                    ViewGroup currentlyDownloadedLayout = whichDataSrcDownloaded == DownloadPage.RIGHT ? downloadRightChapterView : downloadLeftChapterView;
                    currentlyDownloadedLayout.setVisibility(GONE);
                    callbacks.unlockScrollingTo(whichDataSrcDownloaded == DownloadPage.RIGHT ? LockableViewPager.Dir.RIGHT : LockableViewPager.Dir.LEFT);
                    break;
                case RIGHT:
                    // The left panel is hidden only for a LEFT completion, but LEFT scrolling is
                    // unlocked on any completion.
                    if (whichDataSrcDownloaded == DownloadPage.LEFT) {
                        downloadLeftChapterView.setVisibility(View.GONE);
                    }
                    callbacks.unlockScrollingTo(LockableViewPager.Dir.LEFT);
                    break;
                case LEFT:
                    if (whichDataSrcDownloaded == DownloadPage.RIGHT) {
                        downloadRightChapterView.setVisibility(GONE);
                    }
                    callbacks.unlockScrollingTo(LockableViewPager.Dir.RIGHT);
                    break;
            }
            // Refreshed so that a later completion on the same spread is judged against the new
            // state.
            downloadedPages = item.getDownloadedPages();
        } else {
            portraitDownloadViews.setVisibility(GONE);
            callbacks.unlockScrollingTo(LockableViewPager.Dir.RIGHT);
            callbacks.unlockScrollingTo(LockableViewPager.Dir.LEFT);
        }
        // Removes the general lock after the direction-specific ones, then lets the activity
        // rebuild the pager pages.
        callbacks.unlockScrolling();
        if (callbacks != null) {
            callbacks.refreshAdapter();
        }
    }

    /**
     * Decodes the cover file into a drawable on each call. It does nothing if the book has no
     * cover file or the view is not created yet.
     */
    public void setCoverBackground() {
        File cover = ReaderCore.getInstance().getBook().getBookCoverFile();
        if (cover != null && rootView != null) {
            final Drawable bgCover = Drawable.createFromPath(cover.getPath());
            rootView.setBackground(bgCover);
        }
    }

    /**
     * Replaces the cover with plain white while download panels are shown.
     */
    public void clearCoverBackground(){
        if(rootView != null) rootView.setBackground(new ColorDrawable(getResources().getColor(R.color.White)));
    }

    /**
     * Runs the same selection-clearing script once per spine item id, so each iframe of the spread
     * loses its text selection. The right id exists only for landscape spreads.
     */
    private void clearSelections() {
        String leftSpineItemId = null;
        String rightSpineItemId = null;
        if (pageSpreadViewPagerItem instanceof PageSpreadSpineItemLandscape) {
            PageSpreadSpineItemLandscape item = (PageSpreadSpineItemLandscape) pageSpreadViewPagerItem;
            PageSpreadSpineItemPortrait leftSpineItem = item.getLeftItem();
            PageSpreadSpineItemPortrait rightSpineItem = item.getRightItem();
            leftSpineItemId = PageSpreadPresenter.idFromSpineItem(leftSpineItem);
            rightSpineItemId = PageSpreadPresenter.idFromSpineItem(rightSpineItem);
        } else {
            PageSpreadSpineItemPortrait leftSpineItem = (PageSpreadSpineItemPortrait) pageSpreadViewPagerItem;
            leftSpineItemId = PageSpreadPresenter.idFromSpineItem(leftSpineItem);
        }
        if (!TextUtils.isEmpty(leftSpineItemId))
            getJsExecutor().executeJS("var selection = window.getSelection();" +
                    "for(var i = 0; i < selection.rangeCount; i++) {" +
                    "selection.removeRange(selection.getRangeAt(i));" +
                    "}", leftSpineItemId);

        if (!TextUtils.isEmpty(rightSpineItemId))
            getJsExecutor().executeJS("var selection = window.getSelection();" +
                    "for(var i = 0; i < selection.rangeCount; i++) {" +
                    "selection.removeRange(selection.getRangeAt(i));" +
                    "}", rightSpineItemId);
    }

    @Override
    public void onPageStartedLoading(WebView view, String url) {
        if(loadingProgressBar != null) loadingProgressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPageFinishedLoading(WebView view, String url) {
        if(loadingProgressBar != null) loadingProgressBar.setVisibility(View.GONE);
    }

    /**
     * Returns false, so the WebView loads the url itself, for an empty url or one that points
     * inside this spread. Links on the local host or with the custom scheme prefix go to
     * LinkResolver, which can ask the activity to move to another page. Any other url opens in an
     * external ACTION_VIEW activity. True means the click was handled here.
     */
    @Override
    public boolean onOverrideUrl(WebView view, String url) {
        if(TextUtils.isEmpty(url) || !isURLForDifferentPage(url))
            return false;

        if(url.startsWith(Constants.getLocalHostWithPort()) || url.startsWith("mheepub")){
            LinkResolver.processLinkClick(url, new PageSpreadOnLinkResolvedListener(view, getContext(),
                    new PageSpreadOnLinkResolvedListener.NavigationCallbacks() {
                        @Override
                        public void onNavigationRequest(final long pageIndex) {
                            callbacks.navigateTo(pageIndex);
                        }
                    }));
        }else {
            view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
        return true;
    }

    /**
     * Returns true when the url does not point to a spine item shown in this spread.
     */
    private boolean isURLForDifferentPage(final String url){
        // Matching is by substring, so a link such as an item's url followed by a fragment anchor
        // still counts as this spread and stays in the WebView.
        if(pageSpreadViewPagerItem instanceof PageSpreadSpineItemLandscape){
            final PageSpreadSpineItemLandscape item = (PageSpreadSpineItemLandscape) pageSpreadViewPagerItem;
            final PageSpreadSpineItemPortrait leftSpineItem = item.getLeftItem();
            final PageSpreadSpineItemPortrait rightSpineItem = item.getRightItem();
            if(    (leftSpineItem != null && leftSpineItem.getUrl() != null && url.contains(leftSpineItem.getUrl()))
                || (rightSpineItem != null && rightSpineItem.getUrl() != null && url.contains(rightSpineItem.getUrl()))){
                return false;
            }
            else
                return true;
        }else{
            final PageSpreadSpineItemPortrait spineItem = (PageSpreadSpineItemPortrait) pageSpreadViewPagerItem;
            return !url.contains(spineItem.getUrl());
        }
    }

    @Override
    public void loadUrl(final String html) {
        pageSpreadWebView.setVisibility(View.VISIBLE);
        pageSpreadWebView.loadDataWithBaseURL("http://localhost:8080", html, "text/html", "utf-8", null);
    }

    /**
     * Assumes the host is a RendererActivity, since the cast would fail for any other activity.
     */
    @Override
    public int getAvailableHeight() {
        return ((RendererActivity) getActivity()).getAvailableHeight();
    }

    @Override
    public int getAvailableWidth(){
        return ViewUtils.getFullScreenWidth(getActivity());
    }

    /**
     * Resolves a resource into a TypedValue with references followed. The scale dimensions are
     * then read as raw floats.
     */
    public TypedValue getResourceValue(final int id){
        TypedValue typedValue = new TypedValue();
        getResources().getValue(id, typedValue, true);
        return typedValue;
    }
    @Override
    public float getLandscapeScale() {
        return getResourceValue(R.dimen.fixed_layout_landscape_scale).getFloat();
    }

    @Override
    public float getPortraitScale() {
        return getResourceValue(R.dimen.fixed_layout_portrait_scale).getFloat();
    }

    /**
     * Safe to call before the view exists; it simply does nothing then.
     */
    public void refreshWebViewLayout(){
        if(pageSpreadWebView != null)
            pageSpreadWebView.requestLayout();
    }

    /**
     * If the book has no current data source, or the deleted chapter is the current one, the cover
     * is shown and the pager locked. For example, with current package index 4, deleting 4 locks
     * scrolling, while deleting 2 unlocks it.
     */
    @Subscribe
    public void onTOCChapterDeleted(TocItemDeletedFragmentEvent event) {
        DataSourceContainer currentDS = ReaderCore.getInstance().getBook().getCurrentDataSource();
        if (currentDS == null) {
            setCoverBackground();
            callbacks.lockScrolling();
        } else {
            int currentDSIndex = currentDS.getPackageIndex();
            boolean deletedCurrentScreen = event.getDeletedChapterIndex() == currentDSIndex;
            if (deletedCurrentScreen) {
                setCoverBackground();
                callbacks.lockScrolling();
            } else callbacks.unlockScrolling();
        }
    }

    /**
     * Makes the web view visible and unlocks the pager.
     */
    @Subscribe
    public void onTocItemClicked(final TocItemClickedFragmentEvent event) {
        pageSpreadWebView.setVisibility(View.VISIBLE);
        callbacks.unlockScrolling();
    }

    /**
     * Only events whose window belongs to one of this page's annotation listeners are handled. The
     * popup also needs the manager's permission and a selection. The scroll offset and relative
     * scale let the popup be placed over the scaled fixed-layout page.
     */
    @Subscribe
     public void onShowJSContextMenu(ShowJSContextMenuEvent event) {
         if(eventIsForThisFragment(event)) {
             DisplayMetrics metrics = getResources().getDisplayMetrics();
             int screenWidth = metrics.widthPixels;
             if (AnnotationsPopupManager.getInstance().shouldShowPopup() && event.getRequestProps() != null && event.getRequestProps().getSelection() != null) {
                 Point scrollPoint = new Point(pageSpreadWebView.getScrollX(), pageSpreadWebView.getScrollY());
                 AnnotationsPopupManager.getInstance().launchAnnotationsPopupFromFixedLayoutBook(getResources().getDisplayMetrics(),
                         event.getRequestProps(), event.getWindowId(), screenWidth, (float) presenterContract.getViewPortWidth(), pageSpreadWebView.getRelativeScale(), scrollPoint);
             }
         }
     }

     /**
      * Unlike the show event, there is no ownership check here: any subscribed page clears its own
      * selections.
      */
     @Subscribe
     public void onDismissJSContextMenu(DismissJSContextMenuEvent event) {
         clearSelections();
     }

     /**
      * Counterpart of registerListenerSubscribers, called from onDestroyView for both containers.
      */
     private void unregisterListenerSubscribers(FirebaseListenerContainer listenerContainer) {
         if (listenerContainer != null) {
             BusProvider.unregister(listenerContainer.getAnnotationListener().getEventSubscriber());
             BusProvider.unregister(listenerContainer.getWidgetListener().getEventSubscriber());
         }
     }

     /**
      * Registers the annotation and widget subscribers on the bus; called from
      * setUpFirebaseHandlers right after each container is built.
      */
     private void registerListenerSubscribers(FirebaseListenerContainer listenerContainer) {
         if (listenerContainer != null) {
             BusProvider.register(listenerContainer.getAnnotationListener().getEventSubscriber());
             BusProvider.register(listenerContainer.getWidgetListener().getEventSubscriber());
         }
     }

     /**
      * True when either side's annotation listener claims the event's window.
      */
     private boolean eventIsForThisFragment(JavascriptWindowEvent event) {
         return (leftListenerContainer != null && leftListenerContainer.getAnnotationListener().isEventForMe(event))
                 || (rightListenerContainer != null && rightListenerContainer.getAnnotationListener().isEventForMe(event));
     }

    /**
     * Right-side updates apply only to landscape spreads, because a portrait page has no right
     * item.
     */
    private void onRightAnnotationsUpdateEvent(Object dataSnapshot) {

        if (pageSpreadViewPagerItem instanceof PageSpreadSpineItemLandscape) {
            PageSpreadSpineItemLandscape item = (PageSpreadSpineItemLandscape) pageSpreadViewPagerItem;
            PageSpreadSpineItemPortrait rightSpineItem = item.getRightItem();
            String spineItemId = PageSpreadPresenter.idFromSpineItem(rightSpineItem);

            handleAnnotationsUpdate(dataSnapshot, spineItemId);
        }
    }

    /**
     * Serves both the left half of a spread and a whole portrait page.
     */
    private void onLeftAnnotationsUpdateEvent(Object dataSnapshot) {

        PageSpreadSpineItemPortrait spineItem = null;
        if (pageSpreadViewPagerItem instanceof PageSpreadSpineItemLandscape) {
            PageSpreadSpineItemLandscape item = (PageSpreadSpineItemLandscape) pageSpreadViewPagerItem;
            spineItem = item.getLeftItem();
        } else {
            spineItem = (PageSpreadSpineItemPortrait) pageSpreadViewPagerItem;
        }
        if (spineItem != null) {
            String spineItemId = PageSpreadPresenter.idFromSpineItem(spineItem);
            handleAnnotationsUpdate(dataSnapshot, spineItemId);
        }
    }

    /**
     * The Firebase value is turned into JSON text with Gson, parsed into a JSONObject and passed
     * to the annotation module in that spine item's frame. A null value serializes to "null",
     * which JSONObject rejects, so only the stack trace is printed. The search-highlight call runs
     * whether or not the annotation update succeeded.
     */
    private void handleAnnotationsUpdate(Object dataSnapshot, String spineItemId) {
        Gson gson = new Gson();
        String gsonMap = gson.toJson(dataSnapshot);
        try {
            final JSONObject jsonObject = new JSONObject(gsonMap);
            jsExecutor.executeJS(JSUtils.buildJSCall("window.AnnotationModule.updateAnnotations", jsonObject), spineItemId);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        jsExecutor.executeJS(JSUtils.buildJSCall("window.SearchModule.highlightSearchTerm"), spineItemId);
    }

    /**
     * In landscape, both slots are reset to their start state and the same listener is set on
     * start and stop. Each panel is sized to one iframe once both shared sizes are positive. In
     * portrait, both containers start hidden, and onVisible shows the portrait panel when needed.
     */
    private void setupDownloadViews() {
        if (contentIsLandscape) {
            landscapeDownloadViews.setVisibility(View.VISIBLE);
            portraitDownloadViews.setVisibility(GONE);
            switchDownloadViews(false, DownloadPage.RIGHT);
            switchDownloadViews(false, DownloadPage.LEFT);
            downloadStartLeft.setOnClickListener(getDownloadClickListener(DownloadPage.LEFT));
            downloadStartRight.setOnClickListener(getDownloadClickListener(DownloadPage.RIGHT));
            downloadStopLeft.setOnClickListener(getDownloadClickListener(DownloadPage.LEFT));
            downloadStopRight.setOnClickListener(getDownloadClickListener(DownloadPage.RIGHT));
            if(iFrameWidth <=0 ) iFrameWidth = presenterContract.getIframeWidth();
            if(iFrameHeight <=0) iFrameHeight = presenterContract.getIframeHeight();
            if(iFrameHeight > 0 && iFrameWidth > 0){
                ConstraintLayout.LayoutParams left = (ConstraintLayout.LayoutParams) downloadLeftChapterView.getLayoutParams();
                left.width = iFrameWidth;
                left.height = iFrameHeight;
                downloadLeftChapterView.setLayoutParams(left);
                ConstraintLayout.LayoutParams right = (ConstraintLayout.LayoutParams) downloadRightChapterView.getLayoutParams();
                right.width = iFrameWidth;
                right.height = iFrameHeight;
                downloadRightChapterView.setLayoutParams(right);
            }
        } else {
            landscapeDownloadViews.setVisibility(GONE);
            portraitDownloadViews.setVisibility(GONE);
            switchDownloadViews(false, DownloadPage.PORTRAIT);
            downloadStartPortrait.setOnClickListener(getDownloadClickListener(DownloadPage.PORTRAIT));
            downloadStopPortrait.setOnClickListener(getDownloadClickListener(DownloadPage.PORTRAIT));
        }
    }

    /**
     * The presenter is given this view contract and builds its HTML before any view exists.
     */
    private void setupPresenter() {
        presenterContract = new PageSpreadPresenter(this);
        presenterContract.initializeHtmlString();
    }

    /**
     * Picks the chapter index and listener for the slot. RIGHT uses the right item and
     * rightListener, any other landscape slot uses the left ones, and portrait uses the single
     * item with portraitListener.
     */
    private void setupDataSource(DownloadPage whichDS) {
        if (contentIsLandscape) {
            PageSpreadSpineItemLandscape item = (PageSpreadSpineItemLandscape) pageSpreadViewPagerItem;
            int packageIndex;
            if (whichDS == DownloadPage.RIGHT) packageIndex = item.getRightItem().getChapterIndex();
            else packageIndex = item.getLeftItem().getChapterIndex();
            presenterContract.setupDataSource(whichDS, packageIndex, whichDS == DownloadPage.RIGHT ? rightListener : leftListener);
        } else {
            PageSpreadSpineItemPortrait item = (PageSpreadSpineItemPortrait) pageSpreadViewPagerItem;
            presenterContract.setupDataSource(whichDS, item.getChapterIndex(), portraitListener);
        }
    }

    /**
     * Resets the book's Firebase context and creates the JS executor before the containers,
     * because each container receives that executor.
     */
    private void setUpFirebaseHandlers() {
        Book book = ReaderCore.getInstance().getBook();
        book.resetFireBaseContext();
        FirebaseContext firebaseContext = book.getFirebaseContext();
        jsExecutor = new IFrameJSExecutor(pageSpreadWebView);
        PageSpreadSpineItemPortrait leftSpineItem = null;
        PageSpreadSpineItemPortrait rightSpineItem = null;
        if (pageSpreadViewPagerItem instanceof PageSpreadSpineItemLandscape) {
            PageSpreadSpineItemLandscape item = (PageSpreadSpineItemLandscape) pageSpreadViewPagerItem;
            leftSpineItem = item.getLeftItem();
            rightSpineItem = item.getRightItem();
        } else {
            PageSpreadSpineItemPortrait spineItem = (PageSpreadSpineItemPortrait) pageSpreadViewPagerItem;
            leftSpineItem = spineItem;
        }
        // A container is built only for spine items that exist. Its data changes are routed to the
        // matching annotation handler, and cancellations are only logged.
        if (leftSpineItem != null) {
            leftListenerContainer = FirebaseListenerContainer.getInstance(leftSpineItem, firebaseContext, new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    onLeftAnnotationsUpdateEvent(dataSnapshot.getValue());
                }

                @Override
                public void onCancelled(FirebaseError firebaseError) {
                    Log.d(TAG, "onCancelled: " + firebaseError.getMessage());
                }
            }, getJsExecutor());
            registerListenerSubscribers(leftListenerContainer);
        }
        if (rightSpineItem != null) {
            rightListenerContainer = FirebaseListenerContainer.getInstance(rightSpineItem, firebaseContext, new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    onRightAnnotationsUpdateEvent(dataSnapshot.getValue());
                }

                @Override
                public void onCancelled(FirebaseError firebaseError) {
                    Log.d(TAG, "onCancelled: " + firebaseError.getMessage());
                }
            }, getJsExecutor());
            registerListenerSubscribers(rightListenerContainer);
        }
    }
}
