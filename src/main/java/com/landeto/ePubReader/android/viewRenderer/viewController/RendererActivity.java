/*
 * Hosts the book reader screen. On creation it starts the reader web server, builds the toolbars,
 * the table-of-contents drawer and the annotation popup, then picks a reader by the book's layout
 * type: a single web-view fragment for flexible books, or a swipeable page pager for fixed-layout
 * books. It serves as that fragment's data source, working out the next or previous section from
 * the current CFI reference held by EpubNavigationHelper and moving that reference as it does so.
 * Bus events for downloads, table-of-contents clicks, scrolling and page changes move the current
 * location and persist the last read location through LastReadLocationMgr. Full-screen state
 * follows the system UI visibility callbacks, and stored locations are opened through
 * launchLocation, which either shows the page or opens the download screen when the chapter's data
 * source is absent.
 */
package com.landeto.ePubReader.android.viewRenderer.viewController;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.Window;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.prinoLix.AbstractEpubReaderFragment;
import com.prinoLix.MHEEPubReaderFragment;
import com.prinoLix.datasource.MHEEPubReaderInfiniteScrollDataSource;
import com.prinoLix.view.EPubView;
import com.example.readerlib.R;
import com.google.android.material.navigation.NavigationView;
import com.landeto.ePubReader.android.ImageZoom.viewControllers.ImageZoomFragment;
import com.landeto.ePubReader.android.annotations.core.AnnotationsMigrationUtility;
import com.landeto.ePubReader.android.annotations.core.AnnotationsMigratorToV2Stable;
import com.landeto.ePubReader.android.annotations.events.RequestPermissionForAnnotationsMigration;
import com.landeto.ePubReader.android.annotations.viewControllers.AnnotationsListActivity;
import com.landeto.ePubReader.android.assetCredits.viewControllers.AssetCreditsViewFragment;
import com.landeto.ePubReader.android.base.BaseSDKActivity;
import com.landeto.ePubReader.android.base.BaseSDKFragment;
import com.landeto.ePubReader.android.customViews.LockableViewPager;
import com.landeto.ePubReader.android.downloadLink.dtoModels.DownloadRequest;
import com.landeto.ePubReader.android.downloadLink.utils.DataSourceDownloadClickListener;
import com.landeto.ePubReader.android.downloadLink.viewControllers.DownloadLinkActivity;
import com.landeto.ePubReader.android.events.ChapterChangeEvent;
import com.landeto.ePubReader.android.events.DataSrcDownloadedEvent;
import com.landeto.ePubReader.android.events.DataSrcFailedEvent;
import com.landeto.ePubReader.android.events.DismissJSContextMenuEvent;
import com.landeto.ePubReader.android.events.DisplayAssetCreditEvent;
import com.landeto.ePubReader.android.events.ImageZoomEvent;
import com.landeto.ePubReader.android.events.LinkDownloadCompletedWithFragOpenEvent;
import com.landeto.ePubReader.android.events.ScreenViewEvent;
import com.landeto.ePubReader.android.events.ScrollDidEndEvt;
import com.landeto.ePubReader.android.events.SeekBarEntryAddedEvt;
import com.landeto.ePubReader.android.events.ShowAppendixItemEvent;
import com.landeto.ePubReader.android.events.ShowWhereILeftEvent;
import com.landeto.ePubReader.android.internal.EpubNavigationHelper;
import com.landeto.ePubReader.android.internal.FixedLayoutBookSpineReferencesBuilder;
import com.landeto.ePubReader.android.internal.NavigationStatus;
import com.landeto.ePubReader.android.internal.ReaderCore;
import com.landeto.ePubReader.android.internal.ReaderPreferencesMgr;
import com.landeto.ePubReader.android.internal.TransactionStateUIListener;
import com.landeto.ePubReader.android.models.AnnotationItem;
import com.landeto.ePubReader.android.models.Book;
import com.landeto.ePubReader.android.models.CFI;
import com.landeto.ePubReader.android.models.DataSourceContainer;
import com.landeto.ePubReader.android.models.FirebaseContextV2;
import com.landeto.ePubReader.android.models.LTIContext;
import com.landeto.ePubReader.android.models.TransactionState;
import com.landeto.ePubReader.android.nativeGlue.NativeGlue;
import com.landeto.ePubReader.android.pageSpread.events.LockableViewPagerNewPageEvent;
import com.landeto.ePubReader.android.pageSpread.events.OnFixedLayoutProcessingCompleteEvent;
import com.landeto.ePubReader.android.pageSpread.models.PageSpreadSpineItemLandscape;
import com.landeto.ePubReader.android.pageSpread.models.PageSpreadSpineItemPortrait;
import com.landeto.ePubReader.android.pageSpread.models.PageSpreadViewPagerItem;
import com.landeto.ePubReader.android.pageSpread.viewControllers.PageSpreadAdapter;
import com.landeto.ePubReader.android.pageSpread.viewControllers.PageSpreadRendererFragment;
import com.landeto.ePubReader.android.search.viewControllers.SearchActivity;
import com.landeto.ePubReader.android.server.ReaderWebServer;
import com.landeto.ePubReader.android.toc.events.StartAnnotationActivityEvent;
import com.landeto.ePubReader.android.toc.events.TocItemClickedEvent;
import com.landeto.ePubReader.android.toc.events.TocItemDeletedEvent;
import com.landeto.ePubReader.android.toc.events.TocRequestCloseDrawerEvent;
import com.landeto.ePubReader.android.toc.viewControllers.TopLevelTocFragment;
import com.landeto.ePubReader.android.utils.BusProvider;
import com.landeto.ePubReader.android.utils.FullScreenViewToggler;
import com.landeto.ePubReader.android.utils.ViewUtils;
import com.landeto.ePubReader.android.utils.exceptions.TTSExceptions.TTSLanguageUnavilableException;
import com.landeto.ePubReader.android.utils.exceptions.TTSExceptions.TTSMaxUtteranceLengthExceeded;
import com.landeto.ePubReader.android.viewRenderer.bottomToolbar.DefaultBottomToolbarFactory;
import com.landeto.ePubReader.android.viewRenderer.bottomToolbar.RendererViewBottomToolbar;
import com.landeto.ePubReader.android.viewRenderer.bottomToolbar.RendererViewBottomToolbarFactory;
import com.landeto.ePubReader.android.viewRenderer.utils.AnnotationsPopupManager;
import com.landeto.ePubReader.android.viewRenderer.utils.FontSizeMgr;
import com.landeto.ePubReader.android.viewRenderer.utils.LastReadLocationMgr;
import com.landeto.ePubReader.android.viewRenderer.utils.RendererActivityHelper;
import com.landeto.ePubReader.android.viewRenderer.utils.TTSMgr;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * Implements the callback interfaces of the reader fragment, the page-spread fragments, the popup
 * managers and the transaction listeners, so each of those components calls back into this one
 * activity instance and reads or changes the fields below.
 */
public class RendererActivity extends BaseSDKActivity implements MHEEPubReaderInfiniteScrollDataSource,
        FullScreenViewToggler, TransactionStateUIListener, AppendixPopupWindow.ActivityCallbacks,
        RendererView, AnnotationsPopupManager.ActivityCallbacks, PageSpreadRendererFragment.ActivityCallbacks
{
    private static final String TAG = RendererActivity.class.getSimpleName();
    /**
     * Length in milliseconds of each fade in switchActionBarMenu; a full switch runs a fade-out
     * and then a fade-in, so it takes about 400 ms.
     */
    private static final int ICON_FADE_ANIM_DURATION = 200; //MILI SECOND CONST
    /**
     * Intent extra key under which setupBottomToolbar looks for a serializable
     * RendererViewBottomToolbarFactory; without it the default factory is used.
     */
    public static final String BOTTOM_TOOLBAR_FACTORY_EXTRA = "bottomToolbarFactoryExtra";
    private static final long NAV_BAR_ANIMATION_DURATION = 350L;
    /**
     * Request code passed to startActivityForResult for SearchActivity and matched again in
     * onActivityResult.
     */
    private static final int SEARCH_REQUEST_CODE = 666;

    private View decorView;
    private DrawerLayout rendererLayout;
    private NavigationView leftDrawer;
    /**
     * These action views are created in onCreateOptionsMenu, so enableMenuIcons and
     * switchActionBarMenu rely on the options menu having been built before they run.
     */
    private ImageView fontButton, placemarkButton, searchButton, highlightButton, noteButton;
    /**
     * Button that opens the rendition level popup; shown only when the container reports more than
     * one rendition and a matching level name is configured.
     */
    private ImageButton levelButton;
    private RendererViewBottomToolbar bottomToolbar;
    /**
     * Peek views built by buildPeekAView; readyForInput enables or disables them once the reader
     * fragment reports its input state.
     */
    private View previousPeek;
    private View nextPeek;

    /**
     * Set only by setupRegularEpubViewFrag for flexible books and left null for fixed-layout
     * books, which is why its uses check it for null first.
     */
    private MHEEPubReaderFragment epubViewerFrag;
    private View menuAnchor;

    /**
     * Taken from the AnnotationsPopupManager singleton in onCreate and dropped in onDestroy after
     * the singleton is destroyed.
     */
    private AnnotationsPopupManager annotationsMgr;

    /**
     * Holds the most recent appendix popup; each ShowAppendixItemEvent replaces it, and pause,
     * resume, back and destroy are forwarded only to this latest window.
     */
    private AppendixPopupWindow glossaryWindow;
    private ViewGroup rootView;

    /**
     * Set in onCreateOptionsMenu; switchActionBarMenu returns early while it is still null.
     */
    private Menu optionsMenu;
    private boolean isMultipleRenditionsAvailable;//level button support for only when Multiple rendition support
    /**
     * Updated only in onSystemUiVisibilityChange from the reported flags, not when full screen is
     * merely requested.
     */
    private boolean isFullScreen;
    /**
     * Index of the active rendition; changeLevelIcon keeps it in step with the icon, and the level
     * popup checks the menu item at this position.
     */
    private int currentTextLevel;

    private PageSpreadAdapter pageSpreadAdapter;
    /**
     * Messages of failure alerts that are open right now, so onDataSourceFailed shows each
     * distinct message only once until its alert is dismissed.
     */
    private HashSet<String> mErrorStack = new HashSet();
    /**
     * While true, onSystemUiVisibilityChange hides the system bars again as soon as they reappear.
     */
    private boolean forceFullscreen = false;
    /**
     * Set when onSystemUiVisibilityChange forces full screen, so that the callback produced by
     * that request does not force it a second time.
     */
    private boolean preventLoop = false;
    /**
     * Guards setupReaderFrag so the reader view stub is inflated at most once; it stays false
     * while the layout type is undetermined, so a later download can retry.
     */
    private boolean isReaderFragSetup = false;

    /**
     * Whether the annotations migration check has already run for this activity
     */
    private boolean isAnnotationsMigrationCheckDoneYet;
    /**
     * True while a launch CFI is waiting for its first chapter to download; onTransactionFinished
     * retries the launch, and launchLocation clears the flag.
     */
    private boolean isCFILaunchPending;
    /**
     * Kept so onDestroy can remove the process-wide observer added in setupLifecycleObserver.
     */
    private LifecycleObserver lifecycleObserver;

    /**
     * The stub is inflated with either the fixed-layout or the regular reader layout; a ViewStub
     * can be inflated only once, hence the isReaderFragSetup guard.
     */
    ViewStub ePubFragmentViewStub;
    /**
     * The content frame of whichever reader layout was inflated, handed to the reader fragment
     * through getContentView.
     */
    private View contentView;
    /**
     * Exists only for fixed-layout books; while it is null the lock, unlock and refresh methods
     * below do nothing.
     */
    private LockableViewPager fixedLayoutViewPager;
    /**
     * Builds and holds the portrait page list and the landscape spread list that the pager
     * switches between; created on the first fixed-layout setup.
     */
    private FixedLayoutBookSpineReferencesBuilder fixedLayoutBookSpineReferencesBuilder;
    /**
     * Recreated on every tap of the font button, anchored to the font action item.
     */
    private FontSizeMgr fontSizeMgr;

    /**
     * Builds the screen in a set order: the overlay action bar feature is requested before
     * setContentView, as Android requires, and the bottom toolbar exists before hideFullScreenUI
     * at the end, because the visibility callback it triggers shows or hides that toolbar.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        decorView = getWindow().getDecorView();
        supportRequestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        // The server is restarted in onResume if it has stopped and is stopped in onDestroy.
        ReaderWebServer.getInstance().startServer();

        setContentView(R.layout.activity_renderer_layout);
        // Registers for system bar visibility changes; onSystemUiVisibilityChange is the only
        // place the full-screen state is updated.
        decorView.setOnSystemUiVisibilityChangeListener(this);
        menuAnchor = findViewById(R.id.menu_anchor);
        rootView = findViewById(R.id.activity_root_view);

        leftDrawer = findViewById(R.id.left_drawer);

        // Reset so that setupReaderFrag below inflates a reader for this activity instance.
        isReaderFragSetup = false;
        setUpToolBar(R.drawable.top_level_toc);
        setupBottomToolbar();
        setupNavDrawer();
        // Does nothing while the book's layout type is undetermined; onDataSourceDownloaded calls
        // it again after each download.
        setupReaderFrag();

        setupAnnotationsPopupManager();
        setupLeveledText();
        setupLifecycleObserver();

        setupBackgroundCover();
        // Applies the flag set for the non-full-screen state, so the reader opens with its bars in
        // the state that onSystemUiVisibilityChange then mirrors in the toolbars.
        hideFullScreenUI();
    }

    /**
     * Uses the book's cover image file as the background of the root view, and returns without
     * change when the book has no cover file or the root view was not found.
     */
    private void setupBackgroundCover() {
        Book book = ReaderCore.getInstance().getBook();
        File bookCoverFile = book.getBookCoverFile();

        if (bookCoverFile == null || rootView == null) {
            return;
        }

        Drawable coverDrawable = Drawable.createFromPath(bookCoverFile.getPath());
        rootView.setBackground(coverDrawable);
    }

    private void clearCoverBackground() {
        if (rootView != null) {
            Drawable blankBackground = new ColorDrawable(getResources().getColor(R.color.White));
            rootView.setBackground(blankBackground);
        }
    }

    /**
     * Observes the whole process lifecycle rather than this activity, so each ON_START of the app
     * coming to the foreground asks LastReadLocationMgr to check the cloud for a newer reading
     * location.
     */
    private void setupLifecycleObserver() {
        LifecycleObserver listener = new LifecycleObserver() {
            @OnLifecycleEvent(Lifecycle.Event.ON_START)
            public void onMoveToForeground() {
                Log.d(TAG, "onMoveToForeground()");
                LastReadLocationMgr.getInstance().checkCloudForLocationUpdates();
            }
        };

        // The observer is added to the process lifecycle and removed in onDestroy.
        lifecycleObserver = listener;
        ProcessLifecycleOwner.get().getLifecycle().addObserver(listener);
    }

    /**
     * Tears down the shared state this screen set up: the web server, the process observer, the
     * current href in EpubNavigationHelper, the annotations popup singleton, the
     * LastReadLocationMgr instance, the fixed-layout builder, the bottom toolbar and the appendix
     * web view.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        ReaderWebServer.getInstance().stopServer();
        if (lifecycleObserver != null) {
            ProcessLifecycleOwner.get().getLifecycle().removeObserver(lifecycleObserver);
            lifecycleObserver = null;
        }
        // Clears the current relative href held by the navigation singleton, so a later reader
        // session does not start from this session's href.
        EpubNavigationHelper.getInstance().setCurrentRelativeHref(null);
        destroyAnnotationsPopupManager();
        LastReadLocationMgr.destroy();

        if (fixedLayoutBookSpineReferencesBuilder != null) {
            fixedLayoutBookSpineReferencesBuilder.destroy();
        }

        bottomToolbar.onDestroy();
        bottomToolbar = null;

        if (glossaryWindow != null) {
            glossaryWindow.destroyWebView();
        }
    }

    /**
     * On a configuration change delivered to the running activity, dismisses any annotation popup,
     * reloads the flexible web view, resizes the reader container to the new full-screen size and
     * moves a fixed-layout pager to the matching portrait or landscape page.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        annotationsMgr.dismissPopup();

        if (epubViewerFrag != null && epubViewerFrag.getWebView() != null) {
            epubViewerFrag.getWebView().clearFocus();
            // Focus is cleared before the reload so the web view is laid out again at the new size
            // from a clean state.
            epubViewerFrag.getWebView().reload();
        }

        updateEpubFragmentContainerHeight();
        handleOrientationChangeForFixedLayoutBook(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        this.optionsMenu = menu;
        // Uses the activity's menu inflater on API levels above ICE_CREAM_SANDWICH_MR1 and a plain
        // MenuInflater on older ones.
        MenuInflater inflater = Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 ?
                getMenuInflater() : new MenuInflater(this);
        inflater.inflate(R.menu.renderer_activity_menu, menu);

        // Each action item gets a custom ImageView as its action view so it can be tinted,
        // disabled and faded by enableMenuIcons and switchActionBarMenu; taps land on these views'
        // click listeners.
        searchButton = new ImageView(this);
        searchButton.setImageResource(R.drawable.perform_search_icon);
        searchButton.setPadding(20, 20, 20, 20);
        searchButton.setContentDescription(getString(R.string.renderer_menu_search));

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RendererActivity.this, SearchActivity.class);
                // The result comes back to onActivityResult, where SEARCH_REQUEST_CODE identifies
                // it.
                startActivityForResult(intent, SEARCH_REQUEST_CODE);
            }
        });
        menu.findItem(R.id.action_search).setActionView(searchButton);

        fontButton = new ImageView(this);
        fontButton.setImageResource(R.drawable.text_zoom_icon);
        fontButton.setPadding(20, 20, 20, 20);
        fontButton.setContentDescription(getString(R.string.renderer_menu_font));
        fontButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A fixed-layout book has no web view fragment, so a tap does nothing there;
                // setStateForFontButton also keeps the button disabled for such books.
                if (epubViewerFrag != null && epubViewerFrag.getWebView() != null) {
                    fontSizeMgr = new FontSizeMgr(
                            epubViewerFrag.getWebView(), findViewById(R.id.action_font));
                    fontSizeMgr.displayFontSizeWindow();
                }
            }
        });
        menu.findItem(R.id.action_font).setActionView(fontButton);

        highlightButton = new ImageView(this);
        highlightButton.setImageResource(R.drawable.annotation_icon_highlight);
        highlightButton.setPadding(20, 20, 20, 20);
        highlightButton.setContentDescription(getString(R.string.hint_view_highlights));
        highlightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The drawer is closed first so the annotation list opens over the reader rather
                // than over the open table of contents.
                closeLeftDrawer();
                startAnnotationActivity(AnnotationItem.AnnotationType.HIGHLIGHT);
            }
        });
        menu.findItem(R.id.action_highlight).setActionView(highlightButton);

        noteButton = new ImageView(this);
        noteButton.setImageResource(R.drawable.annotation_icon_note);
        noteButton.setPadding(20, 20, 20, 20);
        noteButton.setContentDescription(getString(R.string.hint_view_notes));
        noteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeLeftDrawer();
                startAnnotationActivity(AnnotationItem.AnnotationType.NOTE);
            }
        });
        menu.findItem(R.id.action_notes).setActionView(noteButton);

        // The placeholder item is removed before the placemark action view is attached;
        // addFakeMenuItem adds it back for the short time the drawer is opening.
        optionsMenu.removeItem(R.id.action_placemarks_fake);
        placemarkButton = new ImageView(this);
        placemarkButton.setImageResource(R.drawable.annotation_icon_placemark);
        placemarkButton.setPadding(20, 20, 20, 20);
        placemarkButton.setContentDescription(getString(R.string.hint_view_placemarks));
        placemarkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeLeftDrawer();
                startAnnotationActivity(AnnotationItem.AnnotationType.PLACEMARK);
            }
        });
        menu.findItem(R.id.action_placemarks).setActionView(placemarkButton);
        // Starts with the search and font group visible and the annotation group hidden, matching
        // the closed drawer.
        switchActionBarMenu(false);

        Book book = ReaderCore.getInstance().getBook();
        // Menu icons are usable only when at least one chapter of the book is available on the
        // device.
        enableMenuIcons(book.isAnyChapterAvailable());

        return true;
    }

    /**
     * Posts the dismiss event first so any open annotation popup closes, then consumes or forwards
     * the tapped item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        BusProvider.post(new DismissJSContextMenuEvent());

        // no menu items are available when the drawer is locked in an open state
        if (rendererLayout != null && rendererLayout.getDrawerLockMode(Gravity.LEFT) == DrawerLayout.LOCK_MODE_LOCKED_OPEN) {
            return true;
        }

        int id = item.getItemId();

        // Search is consumed only when the book has a search directory; otherwise the item falls
        // through to the base class.
        if (id == R.id.action_search && ReaderCore.getInstance().getBook().getSearchDir() != null) {
            return true;
        }

        // These items are consumed here because their real actions run from the action views'
        // click listeners set in onCreateOptionsMenu.
        if (id == R.id.action_font || id == R.id.action_highlight || id == R.id.action_notes || id == R.id.action_placemarks) {
            return true;
        }

        // The home button opens the table-of-contents drawer.
        if (id == android.R.id.home) {
            rendererLayout.openDrawer(Gravity.START);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (glossaryWindow != null) {
            glossaryWindow.pauseWebView();
        }
    }

    /**
     * Refreshes progress, re-arms the last-location check, restarts the web server if it stopped,
     * resumes the appendix web view and redisplays the current location.
     */
    @Override
    protected void onResume() {
        super.onResume();
        bottomToolbar.updateProgress();
        // checkLastLocation returns at once while this flag is true, so clearing it on every
        // resume lets the last-location check run again after the user comes back to the screen.
        ReaderPreferencesMgr.getInstance().setLastLocationEvtHandled(false);

        if (!ReaderWebServer.getInstance().isAlive()) {
            ReaderWebServer.getInstance().startServer();
        }

        if (glossaryWindow != null) {
            glossaryWindow.resumeWebView();
        }

        // Redisplays whatever location EpubNavigationHelper now holds, so a location changed while
        // another activity was on top shows up here.
        showCurrentPage();
    }

    /**
     * After a successful search, marks a search result as selected and installs a one-shot
     * listener on the web view that clears that mark and removes itself when the user cancels.
     */
    @Override
    protected void onActivityResult(final int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == SEARCH_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            annotationsMgr.setSearchResultSelected(true);

            // The search-selected flag is already set here even when there is no web view to
            // attach the cancel listener to.
            if (epubViewerFrag == null || epubViewerFrag.getWebView() == null) {
                return;
            }

            ((EPubView)epubViewerFrag.getWebView()).setListener(new EPubView.EPubViewListener() {
                @Override
                public void onCancelAction() {
                    annotationsMgr.setSearchResultSelected(false);
                    ((EPubView)epubViewerFrag.getWebView()).setListener(null);
                }
            });
        }
    }

    /**
     * When an image zoom fragment is showing, back closes it by popping the fragment back stack
     * instead of leaving the reader; otherwise normal back runs and is forwarded to the appendix
     * popup.
     */
    @Override
    public void onBackPressed() {
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ImageZoomFragment) {
                // Clears forceFullscreen so the system bars may come back once the zoom view is
                // gone.
                allowFullscreenTransitions();
                getSupportFragmentManager().popBackStack();
                return;
            }
        }

        super.onBackPressed();

        if (glossaryWindow != null) {
            glossaryWindow.onBackPressed();
        }
    }

    @Override
    public View getMenuAnchor() {
        return menuAnchor;
    }

    public RendererViewBottomToolbar getBottomToolbar() {
        return bottomToolbar;
    }

    /**
     * Reports the full-screen height from ViewUtils, whatever the current bar state.
     */
    public int getAvailableHeight() {
        return ViewUtils.getFullScreenHeight(this);
    }

    //region RendererView

    @Override
    public AppCompatActivity getActivity() {
        return this;
    }

    /**
     * Skipped when the activity is finishing, so no dialog is shown over a closing screen.
     */
    @Override
    public void showAlertAnnotationsBlocked() {
        if (!this.isFinishing()) {
            showAlertWithSingleBtn(getString(R.string.annotations_migration_alert_on_book_launch), "");
        }
    }

    @Override
    public void showAlertDeleteBadAnnotations(DialogInterface.OnClickListener doDeleteAnnotationsClickListener, DialogInterface.OnClickListener doNotDeleteAnnotationsClickListener) {
        if (!this.isFinishing()) {
            showAlertWithDualBtns(getString(R.string.delete_bad_annotations_alert), getString(R.string.alert_ok), doDeleteAnnotationsClickListener,
                getString(R.string.alert_cancel), doNotDeleteAnnotationsClickListener);
        }
    }

    @Override
    public void webView_setImportantForAccessibility(int mode) {
        if (epubViewerFrag != null && epubViewerFrag.getWebView() != null) {
            epubViewerFrag.getWebView().setImportantForAccessibility(mode);
        }
    }
    //endregion

    //region AbstractEPubReaderFragmentDataSource

    @Override
    public View getContentView() {
        return this.contentView;
    }

    @Override
    public boolean isTalkbackOn() {
        // Reports the isTalkbackOn flag to the reader fragment.
        return this.isTalkbackOn;
    }

    @Override
    public String getNextSectionPath(AbstractEpubReaderFragment abstractEPubReaderFragment) {
        return getSpineItemPath(true);
    }

    @Override
    public String getPreviousSectionPath(AbstractEpubReaderFragment abstractEPubReaderFragment) {
        return getSpineItemPath(false);
    }

    @Override
    public void readyForInput(AbstractEpubReaderFragment abstractEPubReaderFragment, boolean inputReady) {
        if (this.previousPeek != null) {
            this.previousPeek.setEnabled(inputReady);
        }
        if (this.nextPeek != null) {
            this.nextPeek.setEnabled(inputReady);
        }
    }

    @Override
    public File getUnzipRoot() {
        File file = null;
        if (ReaderCore.getInstance().getBook() != null && ReaderCore.getInstance().getBook().getCurrentDataSource() != null) {
            file = new File(ReaderCore.getInstance().getBook().getCurrentDataSource().getExpandedFileAbsPath());
        }

        return file;
    }

    //endregion

    @Override
    public void launchTTS(String textToPlay) {
        try {
            TTSMgr ttsMgr = TTSMgr.getInstance();
            if (ttsMgr == null || !ttsMgr.isTTSReady()) {
                Toast.makeText(this, "Please wait for TTS to initialize", Toast.LENGTH_SHORT).show();
            } else {
                ttsMgr.play(textToPlay);
            }
        } catch (TTSLanguageUnavilableException e) {
            showAlertWithDualBtns(this.getResources().getString(R.string.tts_lang_unavailable),
                    this.getResources().getString(R.string.alert_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                    Intent checkTTSIntent = new Intent();
                    checkTTSIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
                    startActivity(checkTTSIntent);
                        }
                    },
                    this.getResources().getString(R.string.alert_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    //nothing to do
                    }
            });
        } catch (TTSMaxUtteranceLengthExceeded e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void showCurrentPage() {
        Book.LayoutType layoutType = ReaderCore.getInstance().getBook().getLayoutType();
        if (layoutType == Book.LayoutType.FLEXIBLE) {
            loadFlexibleBookPage();
        } else if (layoutType != Book.LayoutType.UNDETERMINED) {
            boolean isLandscape = layoutType == Book.LayoutType.FIXED_ORIENTED;
            loadFixedLayoutPage(EpubNavigationHelper.getInstance().getCurrentCfiRef(), isLandscape);
        }
    }

    @Override
    public void onTransactionInProgress(DataSourceContainer dataSourceContainer) {
    }

    @Override
    public void onTransactionFinished(DataSourceContainer dataSourceContainer) {
        // The pending launch is retried on every finished transaction: the download screen is
        // popped from the back stack first, then the launch CFI is navigated to, and
        // launchLocation clears the flag on success or on that failure path.
        if(isCFILaunchPending) {
            getSupportFragmentManager().popBackStackImmediate();
            launchLocation(EpubNavigationHelper.getInstance().getLaunchCFI());
        }

        Book book = ReaderCore.getInstance().getBook();
        // Menu icons are re-evaluated after every finished transaction, since a download may have
        // made the first chapter available.
        enableMenuIcons(book.isAnyChapterAvailable());
    }

    @Override
    public void onTransactionCancelled(DataSourceContainer dataSourceContainer) {
    }

    //region ActiveDataSource
    //Views will be added to the top of the ReaderWebView just under the top of its parent.
    @Override
    public int display_getTopEdge() {
        if (isFullScreen())
            return 0;

        int[] location = new int[2];
        View fontView = findViewById(R.id.action_font);
        fontView.getLocationOnScreen(location);
        int bottom = location[1] + fontView.getHeight();
        return bottom;
    }

    @Override
    public int display_getBottomEdge() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        if (isFullScreen())
            return dm.heightPixels;

        int[] location = new int[2];
        getBottomToolbar().getLocationOnScreen(location);
        return location[1];
    }

    @Override
    public float getPopupArrowWidth() {
        // getDimension returns the size already converted to pixels for this display.
        return getResources().getDimension(R.dimen.pop_up_menu_point_width);
    }

    @Override
    public float getPopUpCornerRadius() {
        return getResources().getDimension(R.dimen.pop_up_menu_corner_radius);
    }

    @Override
    public void onSystemUiVisibilityChange(int visibility) {
        if (systemBarsAreShowing(visibility) && forceFullscreen && !preventLoop) {
            preventLoop = true;
            showFullScreenUI();
        } else {
            preventLoop = false;
            if (systemBarsAreShowing(visibility)) {
                bottomToolbar.setVisibility(View.VISIBLE);

                if (getSupportActionBar() != null) {
                    getSupportActionBar().show();
                }

                isFullScreen = false;
                // The level button returns only when several renditions exist, and its icon is
                // refreshed from currentTextLevel.
                showLevelButton(isMultipleRenditionsAvailable);
                changeLevelIcon(currentTextLevel);
            } else {
                bottomToolbar.setVisibility(View.GONE);

                if (getSupportActionBar() != null) {
                    getSupportActionBar().hide();
                }

                isFullScreen = true;
                // The level button is hidden in full screen along with the toolbars.
                showLevelButton(false);
            }
        }
    }

    @Override
    public void hideFullScreenUI() {
        decorView.setSystemUiVisibility(fullscreenFlags(false));
    }

    @Override
    public void showFullScreenUI() {
        decorView.setSystemUiVisibility(fullscreenFlags(true));
    }

    @Override
    public boolean isFullScreen() {
        return isFullScreen;
    }

    @Override
    public void forceFullscreen() {
        forceFullscreen = true;
    }

    @Override
    public void allowFullscreenTransitions() {
        forceFullscreen = false;
    }

    //If there is a beginning brief show a icon. Disable input until the next book has been downloaded.
    @Override
    public View previousPeekAView(AbstractEpubReaderFragment abstractEPubReaderFragment) {
        // Kept so readyForInput can enable it later; it is null when there is no earlier location
        // or no current data source.
        previousPeek = buildPeekAView(false /*backward*/, R.drawable.download);
        return previousPeek;
    }

    // If there is an end bring up a download icon. Disable input until the new book has been downloaded.
    @Override
    public View nextPeekAView(AbstractEpubReaderFragment abstractEPubReaderFragment) {
        // Kept so readyForInput can enable it later; it is null when there is no later location or
        // no current data source.
        nextPeek = buildPeekAView(true /*forward*/, R.drawable.download);
        return nextPeek;
    }

    //endregion ActiveDataSource

    /**
     * Creates a transparent peek-a-view when a user transitions into another book or chunk
     * the peek-a-view provides the user with an icon to indicate a download for that book
     * and the activity subscribes to the DataSourceContainer for download progress
     */
    private View buildPeekAView(boolean peekDirectionForward, int iconId) {
        // Without a current data source no peek view is built, and the fragment receives null.
        if (ReaderCore.getInstance().getBook().getCurrentDataSource() == null) {
            return null;
        }

        // Looks up the adjacent linear location in the requested direction; a result of 0 means
        // there is none (the start or end of the book), and no view is built.
        long cfiRef = NativeGlue.getLinearCFI(ReaderCore.getInstance().getContainerRef(),
                EpubNavigationHelper.getInstance().getCurrentCfiRef(), peekDirectionForward);

        if (cfiRef == 0) {
            return null;
        }

        View v = LayoutInflater.from(this).inflate(R.layout.epub_peek_a_view, null);
        RelativeLayout container = v.findViewById(R.id.epub_peek_a_view_container);
        ImageView downloadIcon = container.findViewById(R.id.epub_peek_a_view_download_icon);
        TextView downloadChapterTitle = container.findViewById(R.id.epub_peek_a_view_download_chapter_title);

        String cfiUrl = NativeGlue.getPathFromCfi(ReaderCore.getInstance().getContainerRef(), cfiRef);
        int targetPackageIndex = NativeGlue.getPkgIndexForLocation(ReaderCore.getInstance().getContainerRef(), cfiRef);

        // When the neighbour lies in another chunk, the view becomes a download trigger for that
        // chunk's data source; any earlier click listener is removed first.
        if (EpubNavigationHelper.isNavigatingAcrossChunks(cfiRef)) {
            if (container.hasOnClickListeners()) {
                container.setOnClickListener(null);
            }

            // The neighbouring chunk is taken as the current package index plus or minus one; for
            // example, going forward from package 3 targets data source 4.
            int packageIndex = ReaderCore.getInstance().getBook().getCurrentDataSource().getPackageIndex();

            if (peekDirectionForward) {
                packageIndex++;
            } else {
                packageIndex--;
            }

            DataSourceContainer dataSrc = ReaderCore.getInstance().getBook().getDataSrc(packageIndex);
            @SuppressWarnings("ConstantConditions")
            MHEEPubReaderFragment frag = (MHEEPubReaderFragment) this.getSupportFragmentManager().
                    findFragmentByTag(BaseSDKFragment.getFragmentTag(MHEEPubReaderFragment.class));
            // The reader fragment is registered as a transaction listener so it hears the state
            // changes of that chunk's download.
            dataSrc.getTransactionStateUIListeners().add(frag);
            DataSourceDownloadClickListener dataSourceClickListener = new DataSourceDownloadClickListener(dataSrc);
            container.setOnClickListener(dataSourceClickListener);

            // With a non-empty path for the target location, only the chunk title is shown,
            // centred over the secondary colour; otherwise a grey tile with the download icon is
            // shown.
            if (cfiUrl != null && !TextUtils.isEmpty(cfiUrl)) {
                container.setBackgroundColor(ContextCompat.getColor(this, R.color.ReaderSecondaryColor));
                downloadIcon.setVisibility(View.GONE);
                downloadChapterTitle.setText(dataSrc.getDataSrcTitle());
                downloadChapterTitle.setPadding(0, 0, 0, 40);
                downloadChapterTitle.setGravity(Gravity.CENTER);
            } else {
                // A package index of -1 means the target package is unknown, so the title is left
                // empty.
                if (targetPackageIndex != -1) {
                    downloadChapterTitle.setText(ReaderCore.getInstance().getBook().getDataSrc(targetPackageIndex).getDataSrcTitle());
                }

                container.setBackgroundColor(ContextCompat.getColor(this, R.color.ACS_LightGrey));
                downloadIcon.setImageDrawable(ContextCompat.getDrawable(this, iconId));
                downloadIcon.setVisibility(View.VISIBLE);
            }
        } else {
            // A neighbour in the same chunk gets a plain view with no icon and no click action.
            container.setBackgroundColor(ContextCompat.getColor(this, R.color.ReaderSecondaryColor));
            downloadIcon.setVisibility(View.GONE);
            container.setOnClickListener(null);
        }

        // Returned disabled; readyForInput enables it when the reader accepts input.
        v.setEnabled(false);
        return v;
    }

    /**
     * Reads the current pager item from the portrait list and returns the viewport width of its
     * primary CFI from NativeGlue; when the item type does not match the requested mode, the given
     * default is returned. For example, a portrait item with isLandscapeMode false yields its page
     * width, while a landscape spread in that call yields the default of 600.
     */
    private int getViewPortWidth(boolean isLandscapeMode, int defaultWidth) {
        PageSpreadViewPagerItem pageSpreadViewPagerItem = fixedLayoutBookSpineReferencesBuilder.
                getPageSpreadSpineItemsPortrait().get(fixedLayoutViewPager.getCurrentItem());

        long cfiRef = -1;

        if (isLandscapeMode && pageSpreadViewPagerItem instanceof PageSpreadSpineItemLandscape) {
            PageSpreadSpineItemLandscape item = (PageSpreadSpineItemLandscape) pageSpreadViewPagerItem;
            cfiRef = item.getFirstItem().getPrimaryCFI().getCfiRef();
        } else if ((!isLandscapeMode) && (pageSpreadViewPagerItem instanceof PageSpreadSpineItemPortrait)) {
            PageSpreadSpineItemPortrait item = (PageSpreadSpineItemPortrait) pageSpreadViewPagerItem;
            cfiRef = item.getPrimaryCFI().getCfiRef();
        } else {
            return defaultWidth;
        }

        return NativeGlue.getPageSpreadViewPort(ReaderCore.getInstance().getContainerRef(), cfiRef).getWidth();
    }

    /**
     * For FIXED_PORTRAIT books, landscape narrows the pager to one page's viewport width, centred,
     * and portrait fills the parent. For FIXED_ORIENTED books, it swaps the adapter between the
     * portrait page list and the landscape spread list and maps the current index through the
     * page's primary CFI.
     */
    private void handleOrientationChangeForFixedLayoutBook(boolean isLandscapeMode) {
        Book.LayoutType layoutType = ReaderCore.getInstance().getBook().getLayoutType();

        if (layoutType == Book.LayoutType.FIXED_PORTRAIT) {
            if (isLandscapeMode) {
                int viewPortWidth = getViewPortWidth(false, 600);
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(viewPortWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                fixedLayoutViewPager.setLayoutParams(layoutParams);
            } else {
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                fixedLayoutViewPager.setLayoutParams(layoutParams);
            }
        } else if (layoutType == Book.LayoutType.FIXED_ORIENTED && fixedLayoutViewPager != null && fixedLayoutViewPager.getAdapter() != null) {
            // This index belongs to the data set of the orientation being left, which is why it is
            // looked up in the opposite list below.
            int currentPGIndex = fixedLayoutViewPager.getCurrentItem();
            ArrayList<PageSpreadViewPagerItem> dataSet = null;
            int position = 0;

            if (isLandscapeMode) {//Orientation changed from Portrait to Landscape
                // Portrait to landscape: finds the spread that contains the current page's primary
                // CFI.
                PageSpreadSpineItemPortrait portraitPSItem = (PageSpreadSpineItemPortrait) fixedLayoutBookSpineReferencesBuilder.
                    getPageSpreadSpineItemsPortrait().get(currentPGIndex);
                int correspondingLandscapePGIndex = fixedLayoutBookSpineReferencesBuilder.
                    getLandscapeModeViewPagerIndexFromCfi(portraitPSItem.getPrimaryCFI().getCfiRef());

                // With no matching spread the pager is left unchanged.
                if (correspondingLandscapePGIndex == -1) {
                    Log.e(TAG, "Failed to find the portrait equivalent of the page in landscape data set");
                    return;
                }

                dataSet = fixedLayoutBookSpineReferencesBuilder.getPageSpreadSpineItemsLandscape();
                position = correspondingLandscapePGIndex;
            } else {//Orientation changed from Landscape to Portrait
                // Landscape to portrait: uses the spread's left page, or the right page when there
                // is no left page.
                PageSpreadSpineItemLandscape landscapePSItem = (PageSpreadSpineItemLandscape) fixedLayoutBookSpineReferencesBuilder.
                        getPageSpreadSpineItemsLandscape().get(currentPGIndex);

                PageSpreadSpineItemPortrait portraitPSItem = null;

                if (landscapePSItem.getLeftItem() != null) {
                    portraitPSItem = landscapePSItem.getLeftItem();
                } else {
                    portraitPSItem = landscapePSItem.getRightItem();
                }

                // When the spread has neither page, position stays 0 and the pager lands on the
                // first portrait page.
                if (portraitPSItem != null) {
                    int correspondingPortraitPGIndex = fixedLayoutBookSpineReferencesBuilder.
                            getPortraitModeViewPagerIndexFromCfi(portraitPSItem.getPrimaryCFI().getCfiRef());

                    if (correspondingPortraitPGIndex == -1) {
                        Log.e(TAG, "Failed to find the landscape equivalent of the page in portrait data set");
                        return;
                    }

                    position = correspondingPortraitPGIndex;
                }

                dataSet = fixedLayoutBookSpineReferencesBuilder.getPageSpreadSpineItemsPortrait();
            }

            // The data set is swapped and the adapter notified before the delayed position change,
            // so the index refers to the new list.
            pageSpreadAdapter.setDataSet(dataSet);
            pageSpreadAdapter.notifyDataSetChanged();

            final int finalPosition = position;

            // Set the current item slightly later, after the pager has picked up the new data set
            fixedLayoutViewPager.postDelayed(new Runnable() {
                @Override
                public void run() {
                    fixedLayoutViewPager.setCurrentItem(finalPosition);
                }
            }, 100);
        }
    }

    /**
     * Runs the annotations migration check once per activity.
     */
    private void runAnnotationMigrationUtilityCheck() {
        if (!isAnnotationsMigrationCheckDoneYet) {
            // The flag is set after the first call whatever the utility decides, so later
            // downloads do not repeat the check.
            new AnnotationsMigrationUtility().determineAnnotationsMigrationFlagOnV2Bucket();
            isAnnotationsMigrationCheckDoneYet = true;
        }
    }

    /**
     * Returns null when there is no current data source, no adjacent location (0) or an empty path
     * for it. Otherwise it makes that location current through EpubNavigationHelper.setCFI before
     * the fragment loads it, and returns the status's result text.
     */
    private String getSpineItemPath(boolean next) {
        if (ReaderCore.getInstance().getBook().getCurrentDataSource() == null) {
            return null;
        }

        long cfiRef = NativeGlue.getLinearCFI(ReaderCore.getInstance().getContainerRef(),
                EpubNavigationHelper.getInstance().getCurrentCfiRef(), next);
        if (cfiRef == 0) {
            return null;
        }

        CFI newCurrentCfi = new CFI(cfiRef);

        String result = null;
        boolean isCrossingSpines = EpubNavigationHelper.isNavigatingAcrossChunks(cfiRef);

        String spXml = NativeGlue.getPathFromCfi(ReaderCore.getInstance().getContainerRef(), cfiRef);
        if (!TextUtils.isEmpty(spXml)) {
            NavigationStatus status = EpubNavigationHelper.setCFI(newCurrentCfi);
            // Progress is refreshed only when the move crosses into another chunk.
            if (isCrossingSpines) {
                bottomToolbar.updateProgress();
            }
            result = status.getResult();
        }

        return result;
    }

    /**
     * Enables or disables the search and annotation buttons together; disabled ones are tinted
     * grey, and a null tint list restores the drawable's own colours. The font button has its own
     * rule because fixed-layout books always disable it.
     */
    private void enableMenuIcons(boolean enabled) {
        searchButton.setEnabled(enabled);
        highlightButton.setEnabled(enabled);
        noteButton.setEnabled(enabled);
        placemarkButton.setEnabled(enabled);

        setStateForFontButton(enabled);

        if (enabled) {
            DrawableCompat.setTintList(searchButton.getDrawable(), null);
            DrawableCompat.setTintList(highlightButton.getDrawable(), null);
            DrawableCompat.setTintList(noteButton.getDrawable(), null);
            DrawableCompat.setTintList(placemarkButton.getDrawable(), null);
        } else {
            DrawableCompat.setTint(searchButton.getDrawable(), ContextCompat.getColor(this, R.color.MediumGrey));
            DrawableCompat.setTint(highlightButton.getDrawable(), ContextCompat.getColor(this, R.color.MediumGrey));
            DrawableCompat.setTint(noteButton.getDrawable(), ContextCompat.getColor(this, R.color.MediumGrey));
            DrawableCompat.setTint(placemarkButton.getDrawable(), ContextCompat.getColor(this, R.color.MediumGrey));
        }
    }

    private void setStateForFontButton(boolean enable) {
        // Fixed-layout books keep the font button disabled and grey whatever the availability
        // argument is.
        if (ReaderCore.getInstance().getBook().isBookLayoutTypeFixed()) {
            fontButton.setEnabled(false);
            DrawableCompat.setTint(fontButton.getDrawable(), ContextCompat.getColor(this, R.color.MediumGrey));
        } else if (enable) {
            fontButton.setEnabled(true);
            DrawableCompat.setTintList(fontButton.getDrawable(), null);
        } else {
            fontButton.setEnabled(false);
            DrawableCompat.setTint(fontButton.getDrawable(), ContextCompat.getColor(this, R.color.MediumGrey));
        }
    }

    /**
     * Fades out the icons of the group now visible, then, when that fade ends, swaps which menu
     * group is visible and fades in the other group's icons. Opening the drawer, for example,
     * fades search and font out over 200 ms, then shows highlight, note and placemark fading in
     * over another 200 ms.
     */
    private void switchActionBarMenu(final boolean showAnnotationMenu) {
        if (this.optionsMenu == null) {
            return;
        }

        AlphaAnimation fadeInAnim = new AlphaAnimation(0.0f, 1.0f);
        fadeInAnim.setDuration(ICON_FADE_ANIM_DURATION);
        // setFillAfter keeps each view at the animation's final alpha after it ends, so faded-out
        // icons stay invisible until the group swap.
        fadeInAnim.setFillAfter(true);
        fadeInAnim.setInterpolator(new AccelerateInterpolator());
        AlphaAnimation fadeOutAnim = new AlphaAnimation(1.0f, 0.0f);
        fadeOutAnim.setDuration(ICON_FADE_ANIM_DURATION);
        fadeOutAnim.setFillAfter(true);
        fadeOutAnim.setInterpolator(new AccelerateInterpolator());

        fadeOutAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
            @Override
            public void onAnimationEnd(Animation animation) {
                if (showAnnotationMenu) {
                    optionsMenu.setGroupVisible(R.id.render_menu_group, false);
                    optionsMenu.setGroupVisible(R.id.annotation_menu_group, true);
                    highlightButton.startAnimation(fadeInAnim);
                    noteButton.startAnimation(fadeInAnim);
                    placemarkButton.startAnimation(fadeInAnim);
                    // Drops the placeholder that addFakeMenuItem added when the drawer opened,
                    // once the real annotation icons are showing.
                    optionsMenu.removeItem(R.id.action_placemarks_fake);
                } else {
                    optionsMenu.setGroupVisible(R.id.render_menu_group, true);
                    optionsMenu.setGroupVisible(R.id.annotation_menu_group, false);
                    searchButton.startAnimation(fadeInAnim);
                    fontButton.startAnimation(fadeInAnim);
                }
            }
        });

        // The fade-out targets the group being replaced: search and font when switching to
        // annotations, the three annotation icons when switching back.
        if(showAnnotationMenu) {
            searchButton.startAnimation(fadeOutAnim);
            fontButton.startAnimation(fadeOutAnim);
        }else {
            highlightButton.startAnimation(fadeOutAnim);
            noteButton.startAnimation(fadeOutAnim);
            placemarkButton.startAnimation(fadeOutAnim);
        }
    }

    /**
     * Adds a placeholder item to the annotation group while the drawer is opening and removes it
     * when the drawer closes; switchActionBarMenu also removes it once the annotation icons are
     * shown.
     */
    private void addFakeMenuItem(boolean isAnnotationMenuGroupVisible) {
        if (isAnnotationMenuGroupVisible) {
            optionsMenu.add(R.id.annotation_menu_group, R.id.action_placemarks_fake, 1, "FakeItem");
        } else {
            optionsMenu.removeItem(R.id.action_placemarks_fake);
        }
    }

    /**
     * The popup is destroyed and its alert state reset through the instance before the singleton
     * itself is destroyed and the reference dropped.
     */
    private void destroyAnnotationsPopupManager() {
        annotationsMgr.destroyPopup();
        annotationsMgr.setFailedAnnotationsAlertState(false, null);
        AnnotationsPopupManager.destroyInstance();
        annotationsMgr = null;
    }

    /**
     * Releases only the locked-open mode set by setupNavDrawer; any other lock mode is left as it
     * is.
     */
    private void unlockNavDrawer() {
        if (rendererLayout.getDrawerLockMode(Gravity.LEFT) == DrawerLayout.LOCK_MODE_LOCKED_OPEN) {
            rendererLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }
    }

    /**
     * Opens the annotation list for one type, passing the enum constant's name under the
     * annotation_frag_key extra.
     */
    private void startAnnotationActivity(AnnotationItem.AnnotationType type) {
        Intent i = new Intent();
        Bundle b = new Bundle();
        b.putString("annotation_frag_key", type.name());
        i.putExtras(b);
        i.setClass(this, AnnotationsListActivity.class);
        startActivity(i);
    }

    /**
     * An empty location string, or one that does not parse to a valid CFI, shows a
     * location-not-found toast instead of navigating.
     */
    private void launchLocation(String location) {
        if (TextUtils.isEmpty(location)) {
            Toast.makeText(this, getString(R.string.location_not_found), Toast.LENGTH_SHORT).show();
            return;
        }

        long cfi = NativeGlue.getCFIFromStringRep(location);
        if (!CFI.isValidCFI(cfi)) {
            Toast.makeText(this, getString(R.string.location_not_found), Toast.LENGTH_SHORT).show();
            return;
        }

        launchLocation(cfi);
    }

    /**
     * Resolves the location's package to its data source and tries to make it current. Success
     * clears any pending launch and shows the page; a pending launch whose first chunk transaction
     * is COMPLETE is abandoned; otherwise an unavailable data source opens the download screen for
     * that location. Pager scrolling is unlocked unless an early null check returned.
     */
    private void launchLocation(long cfi) {
        int pkgIndex =  NativeGlue.getPkgIndexForLocation(ReaderCore.getInstance().getContainerRef(), cfi);
        DataSourceContainer dataSourceForLocation = ReaderCore.getInstance().getBook().getDataSrc(pkgIndex);

        DataSourceContainer firstChunk = ReaderCore.getInstance().getBook().getDataSources().get(0);

        if (dataSourceForLocation == null) {
            Log.e(TAG, "launchLocation() ---> Illegal state due to null dataSourceContainer");
            return;
        }

        if (firstChunk == null) {
            Log.e(TAG, "launchLocation() ---> Illegal state due to null firstDataSourceContainer");
            return;
        }

        TransactionState state = firstChunk.getTransactionState();
        NavigationStatus navResult = EpubNavigationHelper.setCFI(new CFI(cfi));

        if (navResult == NavigationStatus.SUCCESS) {
            isCFILaunchPending = false;
            showCurrentPage();
        } else {
            // Giving up here when the first chunk is already complete keeps onTransactionFinished
            // from retrying the same failing launch on every later transaction.
            if(isCFILaunchPending && (state == TransactionState.COMPLETE)) {
                isCFILaunchPending = false;
            } else {
                if (navResult == NavigationStatus.FAILURE_ERROR) {
                    Log.e(TAG, "launchLocation() failed due to navigation error " + navResult.getResult());
                }

                if (navResult == NavigationStatus.FAILURE_DATA_SOURCE_UNAVAILABLE) {
                    // Opens the download screen for this one location without downloading every
                    // chapter and without forcing it.
                    showDownloadChapterUI(cfi, false, false);
                }
            }
        }

        unlockScrolling();
    }

    /**
     * Registers this activity as a transaction listener on the location's data source, so
     * onTransactionFinished runs when the download ends, then opens DownloadLinkActivity with the
     * package index, CFI and both download options. An invalid CFI is only logged.
     */
    private void showDownloadChapterUI(long cfiRef, boolean downloadAllChapters, boolean forceDownload) {
        if (!CFI.isValidCFI(cfiRef)) {
            Log.e(TAG, "Failed in showDownloadChapterUI() due to invalid CFI");
            return;
        }

        int pkgIndex = NativeGlue.getPkgIndexForLocation(ReaderCore.getInstance().getContainerRef(), cfiRef);
        DataSourceContainer dataSrcContainer = ReaderCore.getInstance().getBook().getDataSrc(pkgIndex);
        dataSrcContainer.getTransactionStateUIListeners().add(this);
        startActivity(DownloadLinkActivity.createDownloadLinkIntent(getActivity(),
               new DownloadRequest(pkgIndex, cfiRef, downloadAllChapters, forceDownload)));
    }

    /**
     * Launches the custom launch CFI; if no chapter is available yet,
     * the download UI for the first chapter is shown first
     */
    private void launchCustomCFIFromSettings() {
        Book book = ReaderCore.getInstance().getBook();

        // With no chapter on the device, the launch is marked pending and the first package's
        // first location is downloaded with every chapter requested; onTransactionFinished then
        // opens the launch CFI.
        if(!book.isAnyChapterAvailable()) {
            isCFILaunchPending = true;
            DataSourceContainer firstChapindex = book.getDataSources().get(0);
            long firstCFI = NativeGlue.getFirstLocationForPkg(ReaderCore.getInstance().getContainerRef(),
                    firstChapindex.getPackageIndex());
            showDownloadChapterUI(firstCFI, true, false);
        } else {
            launchLocation(EpubNavigationHelper.getInstance().getLaunchCFI());
        }
    }

    private void closeLeftDrawer() {
        // Closes the drawer only when it is open, then unlocks pager scrolling, which
        // launchLocation also does after navigating.
        synchronized (rendererLayout) {
            if (rendererLayout.isDrawerOpen(Gravity.LEFT)) {
                rendererLayout.closeDrawer(Gravity.LEFT);
            }
        }

        unlockScrolling();
    }

    /**
     * Sets up ReaderFrag based on LayoutType
     */
    private void setupReaderFrag() {
        if(!isReaderFragSetup) {
            switch (ReaderCore.getInstance().getBook().getLayoutType()) {
                case FIXED_ORIENTED:
                case FIXED_PORTRAIT:
                    setupPageSpreadFragment();
                    isReaderFragSetup = true;
                    break;
                case FLEXIBLE:
                    setupRegularEpubViewFrag();
                    isReaderFragSetup = true;
                    break;
                // An undetermined layout type inflates nothing and leaves the flag false so a
                // later call can set up the reader.
                default:
                    break;
            }
        }
    }

    /**
     * Sizes the reader container to the full-screen width and height from ViewUtils; does nothing
     * before a reader layout has been chosen.
     */
    private void updateEpubFragmentContainerHeight() {
        if (this.ePubFragmentViewStub == null) {
            return;
        }
        this.ePubFragmentViewStub.getLayoutParams().height = ViewUtils.getFullScreenHeight(this);
        this.ePubFragmentViewStub.getLayoutParams().width = ViewUtils.getFullScreenWidth(this);
    }

    /**
     * Inflates the fixed-layout reader, finds the pager and builds the page lists from the
     * chapters already present, then shows a progress dialog that stays up until
     * onFixedLayoutProcessingComplete receives the completion event.
     */
    private void setupPageSpreadFragment() {
        this.ePubFragmentViewStub = findViewById(R.id.view_stub);
        ePubFragmentViewStub.setLayoutResource(R.layout.epub_view_fixed_layout);
        ePubFragmentViewStub.inflate();
        updateEpubFragmentContainerHeight();
        contentView = findViewById(R.id.content_frame);

        this.fixedLayoutViewPager = findViewById(R.id.view_pager_fixed_layout);

        if (fixedLayoutBookSpineReferencesBuilder == null) {
            fixedLayoutBookSpineReferencesBuilder = new FixedLayoutBookSpineReferencesBuilder();
        }

        fixedLayoutBookSpineReferencesBuilder.populateDataSetFromExistingChapters();
        this.showProgressDialog("Processing Fixed Layout Book");
    }

    @Subscribe
    public void onFixedLayoutProcessingComplete(OnFixedLayoutProcessingCompleteEvent evt) {
        this.hideProgressDialog();
        String lastReadLoc = LastReadLocationMgr.getInstance().getLastLocationLocal();
        long cfiRef;

        if (!TextUtils.isEmpty(lastReadLoc)) {
            cfiRef = NativeGlue.getCFIFromStringRep(lastReadLoc);
            NativeGlue.getPkgIndexForLocation(ReaderCore.getInstance().getContainerRef(), cfiRef);
        }

        int orientation = getResources().getConfiguration().orientation;
        pageSpreadAdapter = new PageSpreadAdapter(this.getSupportFragmentManager(), orientation);
        ArrayList dataSet = null;

        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            dataSet = this.fixedLayoutBookSpineReferencesBuilder.getPageSpreadSpineItemsLandscape();
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            dataSet = this.fixedLayoutBookSpineReferencesBuilder.getPageSpreadSpineItemsPortrait();
        }

        pageSpreadAdapter.setDataSet(dataSet);
        fixedLayoutViewPager.setAdapter(pageSpreadAdapter);
    }

    @Override
    public boolean scrolledFromPrevious() {
        return fixedLayoutViewPager != null &&
                fixedLayoutViewPager.scrolledFromPrevious();
    }

    @Override
    public void lockScrollingTo(LockableViewPager.Dir direction) {
        if (fixedLayoutViewPager != null) {
            fixedLayoutViewPager.lockAtBoundary(direction);
        }
    }

    @Override
    public void unlockScrollingTo(LockableViewPager.Dir direction) {
        if (fixedLayoutViewPager != null) {
            fixedLayoutViewPager.unlockAtBoundary(direction);
        }
    }

    @Override
    public void lockScrolling() {
        if (fixedLayoutViewPager != null) {
            fixedLayoutViewPager.lockScrolling();

        }
    }

    @Override
    public void unlockScrolling() {
        if(fixedLayoutViewPager != null) {
            fixedLayoutViewPager.unlockScrolling();
        }
    }

    @Override
    public void refreshAdapter() {
        if (fixedLayoutViewPager != null) {
            fixedLayoutViewPager.getAdapter().notifyDataSetChanged();
        }
    }

    @Override
    public void navigateTo(long cfiRef) {
        launchLocation(cfiRef);
    }

    /**
     * Loads the flexible book page at the current location
     */
    private void loadFlexibleBookPage() {
        if (epubViewerFrag != null && epubViewerFrag.getWebView() != null) {
            // Posted to the web view's queue so the load runs on the UI thread after pending view
            // work; progress is refreshed right after the load is issued.
            epubViewerFrag.getWebView().post(new Runnable() {
                @Override
                public void run() {
                    epubViewerFrag.getWebView().loadUrl(EpubNavigationHelper.getInstance().getCurrentRelativeHref());//This will reload the CURRENT_CFI_REF to ReaderWebView
                    bottomToolbar.updateProgress();
                }
            });
        }
    }

    /**
     * Maps the CFI to a pager index, using the landscape spread list only when landscape is
     * requested and the device is in landscape, and the portrait list in every other case. A found
     * index is shown; an index of -1, an invalid CFI or a missing builder hides the pager instead.
     */
    private void loadFixedLayoutPage(long cfiRef, boolean landscapeMode) {
        if(fixedLayoutViewPager == null) {
            Log.e(TAG, "in loadFixedLayoutPage() fixedLayoutViewPager is null");
            return;
        }

        if (CFI.isValidCFI(cfiRef) && fixedLayoutBookSpineReferencesBuilder != null) {
            int targetPage = -1;

            if (landscapeMode && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                targetPage = fixedLayoutBookSpineReferencesBuilder.getLandscapeModeViewPagerIndexFromCfi(cfiRef);
            } else {
                targetPage = fixedLayoutBookSpineReferencesBuilder.getPortraitModeViewPagerIndexFromCfi(cfiRef);
            }

            if (targetPage != -1) {
                fixedLayoutViewPager.setCurrentItem(targetPage);
                fixedLayoutViewPager.setVisibility(View.VISIBLE);
            } else {
                fixedLayoutViewPager.setVisibility(View.INVISIBLE);
            }
        } else {
            if(fixedLayoutViewPager != null) {
                fixedLayoutViewPager.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * The adapter only has fragments for pages it has created, so a null result for an unbuilt
     * page is skipped.
     */
    private void refreshPageSpreadFragmentLayout(int pageSpreadIndex) {
        PageSpreadRendererFragment fragment = (PageSpreadRendererFragment) pageSpreadAdapter.getRegisteredFragment(pageSpreadIndex);

        if (fragment != null) {
            fragment.refreshWebViewLayout();
        }
    }

    /**
     * Inflates the flexible reader layout and reuses a reader fragment already registered under
     * its tag, such as one restored by the fragment manager, creating one with the current href as
     * its start destination only when none exists.
     */
    private void setupRegularEpubViewFrag() {
        ePubFragmentViewStub = findViewById(R.id.view_stub);
        ePubFragmentViewStub.setLayoutResource(R.layout.epub_view_regular);
        ePubFragmentViewStub.inflate();

        contentView = findViewById(R.id.content_frame);
        epubViewerFrag = (MHEEPubReaderFragment)
                this.getSupportFragmentManager().findFragmentByTag(
                        BaseSDKFragment.getFragmentTag(MHEEPubReaderFragment.class));

        if(epubViewerFrag == null) {
            epubViewerFrag = new MHEEPubReaderFragment();
            Bundle args = new Bundle();
            args.putString(
                "com.landeto.clo.player2.fragment.MheEpubReaderFragment.ARGSDESTINATION",
                EpubNavigationHelper.getInstance().getCurrentRelativeHref());
            epubViewerFrag.setArguments(args);
            epubViewerFrag.setDataSource(this);
            addFragment(epubViewerFrag);
        } else {
            // The data source is an object reference rather than an argument, so it must be set
            // again on a reused fragment too.
            epubViewerFrag.setDataSource(this);
        }
    }

    private void setupAnnotationsPopupManager() {
        annotationsMgr = AnnotationsPopupManager.getInstance();
        annotationsMgr.setupAnnotationPopup(this, this);
        annotationsMgr.setNewAnnotationsEnabled(true);
        // The migration check runs now only when a chapter is available; otherwise
        // onDataSourceDownloaded runs it after the first download.
        if (ReaderCore.getInstance().getBook().isAnyChapterAvailable()) {
            runAnnotationMigrationUtilityCheck();
        }
    }

    /**
     * Method to setup all bottom toolbar/panel related views
     */
    private void setupBottomToolbar() {
        // The extra is cast to the factory type; when the intent carries no such extra,
        // DefaultBottomToolbarFactory is used.
        RendererViewBottomToolbarFactory bottomToolbarFactory =
            (RendererViewBottomToolbarFactory) getIntent().getSerializableExtra(BOTTOM_TOOLBAR_FACTORY_EXTRA);

        if (bottomToolbarFactory == null) {
            bottomToolbarFactory = new DefaultBottomToolbarFactory();
        }

        bottomToolbar = bottomToolbarFactory.createBottomToolbar(this);

        bottomToolbar.setUpToolbar((ViewStub)findViewById(R.id.bottom_toolbar_stub));
    }

    /**
     * Adds the table-of-contents fragment, with the book's ordered chapter list as its argument,
     * only when none is registered under its tag; this makes the repeated call from onDrawerOpened
     * harmless.
     */
    private void addDrawerFragment(int fragId) {
        TopLevelTocFragment drawerFrag= (TopLevelTocFragment)
            this.getSupportFragmentManager().findFragmentByTag(
                BaseSDKFragment.getFragmentTag(TopLevelTocFragment.class));

        if (drawerFrag == null) {
            drawerFrag = new TopLevelTocFragment();
            Book book = ReaderCore.getInstance().getBook();
            Bundle args = new Bundle();
            args.putStringArrayList(
                "top_level_toc_items_arg_key",
                book.getOrderedChapterList());
            drawerFrag.setArguments(args);
            addFragment(drawerFrag, fragId);
        }
    }

    private void setupNavDrawer() {
        addDrawerFragment(R.id.left_drawer);
        leftDrawer.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                closeLeftDrawer();
                // Returning false closes the drawer without marking the tapped navigation item as
                // selected.
                return false;
            }
        });

        // Initialize drawer layout and it's content
        rendererLayout = findViewById(R.id.renderer_layout);
        rendererLayout.setScrimColor(ContextCompat.getColor(this, R.color.TOCContentTransparency));
        rendererLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {

            @Override
            public void onDrawerOpened(View drawerView) {
                // Opening re-adds the drawer fragment if needed, switches the action bar to the
                // annotation icons and posts a table-of-contents screen-view event; closing
                // switches back.
                addDrawerFragment(R.id.left_drawer);
                addFakeMenuItem(true);
                switchActionBarMenu(true);
                BusProvider.post(new ScreenViewEvent(ScreenViewEvent.ScreenName.TABLE_OF_CONTENTS));
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                addFakeMenuItem(false);
                switchActionBarMenu(false);
            }
        });

        Book book = ReaderCore.getInstance().getBook();

        // With no chapter available and no launch CFI, the drawer is locked open so the user has
        // to pick a chapter from the table of contents; when a launch CFI exists,
        // launchCustomCFIFromSettings starts the download instead.
        if ((!book.isAnyChapterAvailable()) && TextUtils.isEmpty(EpubNavigationHelper.getInstance().getLaunchCFI())) {
            rendererLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_OPEN);
            rendererLayout.openDrawer(Gravity.START);
        } else {
            rendererLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }
    }

    /**
     * Picks the page item from the list matching the current device orientation; any other
     * orientation value returns null.
     */
    private PageSpreadViewPagerItem getCurrentPageSpreadItem(int position) {
        PageSpreadViewPagerItem pageSpreadViewPagerItem = null;
        int orientation = getResources().getConfiguration().orientation;

        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            pageSpreadViewPagerItem = fixedLayoutBookSpineReferencesBuilder.getPageSpreadSpineItemsLandscape().get(position);
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            pageSpreadViewPagerItem = fixedLayoutBookSpineReferencesBuilder.getPageSpreadSpineItemsPortrait().get(position);
        }

        return pageSpreadViewPagerItem;
    }

    /**
     * Reads the comma-separated level names from preferences, first under a debug context key and
     * then under the book's context_id parameter. The level button is shown only when the
     * container reports more than one rendition, so a count of 2 shows it and a count of 1 hides
     * it.
     */
    private void setupLeveledText() {
        String leveledText = ReaderPreferencesMgr.getInstance().getCustomLeveledText("context_id_debug_testing");
        if (TextUtils.isEmpty(leveledText)) {
            String contextId = ReaderCore.getInstance().getBook().getLtiContext().getParams().get("context_id");
            leveledText = ReaderPreferencesMgr.getInstance().getCustomLeveledText(contextId);
        }

        String[] leveledTextArray = leveledText.split(",");
        levelButton = findViewById(R.id.levelBtn);
        int renditionCount = NativeGlue.multipleRenditionsAvailable(ReaderCore.getInstance().getContainerRef());
        isMultipleRenditionsAvailable = renditionCount > 1;

        if (isMultipleRenditionsAvailable && leveledTextArray.length > 0) {
            currentTextLevel = NativeGlue.getCurrentRenditionIndex(ReaderCore.getInstance().getContainerRef());
            showLevelButton(true);
            setUpMenuLeveledText(renditionCount, leveledTextArray);
        } else {
            showLevelButton(false);
        }
    }

    /**
     * Forces icons to show in the popup through reflection on its private helper; if that fails,
     * the method logs and returns before any rendition items are added and before the button gets
     * a click listener.
     */
    private void setUpMenuLeveledText(int renditionCount, String[] leveledTextArray) {
        final PopupMenu popupMenu = new PopupMenu(levelButton.getContext(), levelButton);
        popupMenu.inflate(R.menu.renderer_activity_level_text_popup_menu);
        //force showing icons in the pop up menu
        try {
            Field field = PopupMenu.class.getDeclaredField("mPopup");
            field.setAccessible(true);
            Object menuPopupHelper = field.get(popupMenu);
            Method setForceIcons = menuPopupHelper.getClass().getDeclaredMethod("setForceShowIcon", boolean.class);
            setForceIcons.invoke(menuPopupHelper, true);
        } catch (Exception e) {
            Log.w(TAG, "error forcing menu icons to show", e);
            return;
        }

        // Removes the template item, then adds one item per rendition whose name matches a
        // configured level name, ignoring surrounding spaces and case; for example, a list "A, b"
        // matches renditions named "a" and "B".
        popupMenu.getMenu().removeItem(R.id.menu_item_level_text);
        for (int itemIndex = 0; itemIndex < renditionCount; itemIndex++) {
            String renditionName = NativeGlue.getRenditionName(ReaderCore.getInstance().getContainerRef(), itemIndex);
            boolean isMenuAdded = false;

            for (String leveledText : leveledTextArray) {
                if (leveledText.trim().equalsIgnoreCase(renditionName)) {
                    isMenuAdded = true;
                    break;
                }
            }

            if (isMenuAdded) {
                final int itemIndexCopy = itemIndex;
                MenuItem item = popupMenu.getMenu().add(renditionName);
                item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        DataSourceContainer dataSrcContainer = ReaderCore.getInstance().getBook().getCurrentDataSource();

                        if(dataSrcContainer == null) {
                            return false;
                        }

                        // Only a successful rendition switch updates the icon, moves the location
                        // to the first location of the current package and redisplays the page;
                        // returning false either way leaves the click unconsumed.
                        if (NativeGlue.setCurrentRenditionIndex(ReaderCore.getInstance().getContainerRef(), itemIndexCopy)) {
                            changeLevelIcon(itemIndexCopy);
                            long firstPageSpX = NativeGlue.getFirstLocationForPkg(
                                    ReaderCore.getInstance().getContainerRef(), dataSrcContainer.getPackageIndex());
                            EpubNavigationHelper.setCFI(new CFI(firstPageSpX));
                            showCurrentPage();
                        }
                        return false;
                    }
                });
            }
        }

        // With no rendition matching any configured name, the level button is hidden.
        if (popupMenu.getMenu().size() < 1) {
            //no matching rendition, hide level button
            showLevelButton(false);
        }

        levelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setChecketItemLeveledText(popupMenu, currentTextLevel);
                popupMenu.show();
            }
        });
    }

    /**
     * Checks the item at the given menu position and gives it the check icon, and unchecks and
     * clears the icon of every other item; with three items and position 1, only the middle one
     * shows the check.
     */
    private void setChecketItemLeveledText(PopupMenu menu, int position) {
        int size = menu.getMenu().size();

        for (int i = 0; i < size; i++) {
            MenuItem item = menu.getMenu().getItem(i);
            if (i != position) {
                item.setChecked(false);
                item.setIcon(null);
            } else {
                item.setChecked(true);
            }

            if (item.isChecked()) {
                item.setIcon(R.drawable.check_without_circle);
            }
        }
    }

    /**
     * Stores the level first, then sets the icon for levels 0 to 2; any other level keeps the
     * previous image.
     */
    private void changeLevelIcon(int level) {
        currentTextLevel = level;
        switch (level) {
            case 0:
                levelButton.setImageResource(R.drawable.on_level);
                break;
            case 1:
                levelButton.setImageResource(R.drawable.other_level);
                break;
            case 2:
                levelButton.setImageResource(R.drawable.eld);
                break;
            default:
                break;
        }
    }

    private void showLevelButton(boolean isShow) {
        if (isShow) {
            levelButton.setVisibility(View.VISIBLE);
            changeLevelIcon(currentTextLevel);
        } else {
            levelButton.setVisibility(View.GONE);
        }
    }

    // EVENTS
    @Subscribe
    public void onImageZoom(ImageZoomEvent imageZoomEvent) {
        ImageZoomFragment imageZoomFragment = new ImageZoomFragment();
        Bundle args = new Bundle();
        String imagePath = imageZoomEvent.getImagePath();
        String imageFilePath = ReaderWebServer.getInstance().getFilePathFromHttpPath(imagePath);
        args.putString(
            "image_zoom_frag_arg_file_path",
            TextUtils.isEmpty(imageFilePath)?
                    imagePath.substring(7, imagePath.length()):imageFilePath);
        args.putString(
            "image_zoom_frag_arg_credits",
            imageZoomEvent.getCredits());
        imageZoomFragment.setArguments(args);
        addFragment(imageZoomFragment);
    }

    //region Subscribe
    @Subscribe
    public void onRequestPermissionForAnnotationsMigration(RequestPermissionForAnnotationsMigration evt) {
        DialogInterface.OnClickListener migrationButtonListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Book book = ReaderCore.getInstance().getBook();
                if (book == null) {
                    return;
                }

                LTIContext ltiContext = book.getLtiContext();
                if (ltiContext == null) {
                    return;
                }

                AnnotationsMigratorToV2Stable migrator = new AnnotationsMigratorToV2Stable(ltiContext, book);
                migrator.performMigrations();
            }
        };

        DialogInterface.OnClickListener laterButtonListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // New annotations are disabled before the null checks, so this happens even when
                // the book or its context is missing.
                annotationsMgr.setNewAnnotationsEnabled(false);
                Book book = ReaderCore.getInstance().getBook();
                if (book == null) {
                    return;
                }

                LTIContext ltiContext = book.getLtiContext();
                if (ltiContext == null) {
                    return;
                }

                book.setFirebaseContext(new FirebaseContextV2(ltiContext, book.getBookIdentifierV2()));
            }
        };

        showAlertWithDualBtns(getString(R.string.annotations_migration_permission_request),
                getString(R.string.migrate_now), migrationButtonListener,
                getString(R.string.migrate_later), laterButtonListener);
    }

    @Subscribe
    public void onDismissJSContextMenu(DismissJSContextMenuEvent evt) {
        annotationsMgr.dismissPopup();
    }

    @Subscribe
    public void onDisplayAssetCreditEvent(DisplayAssetCreditEvent event) {
        AssetCreditsViewFragment creditsViewFragment = new AssetCreditsViewFragment();
        Bundle args = new Bundle();
        args.putSerializable("arg_credits", event.getCredits());
        creditsViewFragment.setArguments(args);
        addFragment(creditsViewFragment);
    }

    @Subscribe
    public void onTocItemDeleted(TocItemDeletedEvent evt) {
        if(epubViewerFrag != null && epubViewerFrag.getWebView() != null) {
            epubViewerFrag.getWebView().loadUrl("about:blank");
            epubViewerFrag.setCoverBackground();
            epubViewerFrag.getWebView().setBackgroundColor(ContextCompat.getColor(this, android.R.color.transparent));
        }

        Book book = ReaderCore.getInstance().getBook();
        enableMenuIcons(book.isAnyChapterAvailable());
    }

    @Subscribe
    public void onDataSourceDownloaded(DataSrcDownloadedEvent event) {
        unlockNavDrawer();
        Book book = ReaderCore.getInstance().getBook();
        enableMenuIcons(book.isAnyChapterAvailable());
        runAnnotationMigrationUtilityCheck();
        setupReaderFrag();
    }

    @Subscribe
    public void onDataSourceFailed(DataSrcFailedEvent event) {
        final boolean forceClose = event.getForceClose();
        final String message = event.getErrorMessage();
        boolean messageAlreadyShowing;

        synchronized (mErrorStack) {
            messageAlreadyShowing = mErrorStack.contains(message);
        }

        if(!messageAlreadyShowing) {
            mErrorStack.add(message);
            showAlertWithSingleBtnWithListener(
                message,
                getString(R.string.transaction_failed_title),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            synchronized (mErrorStack) {
                                mErrorStack.remove(message);
                            }

                            if (forceClose) {
                                finish();
                            }
                        }
                    }
            );
        }
    }

    @Subscribe
    public void onTocItemClicked(TocItemClickedEvent evt) {
        unlockNavDrawer();
        closeLeftDrawer();
        showFullScreenUI();

        if (ReaderCore.getInstance().getBook().getLayoutType() == Book.LayoutType.FIXED_ORIENTED) {
            loadFixedLayoutPage(evt.getClickedTocItemCfi(), true);
            unlockScrolling();
        } else if (ReaderCore.getInstance().getBook().getLayoutType() == Book.LayoutType.FIXED_PORTRAIT) {
            loadFixedLayoutPage(evt.getClickedTocItemCfi(), false);
            unlockScrolling();
        } else {
            showCurrentPage();
        }
    }

    @Subscribe
    public void onCloseDrawerRequested(TocRequestCloseDrawerEvent evt) {
        closeLeftDrawer();
    }

    @Subscribe
    public void onStartAnnotationActivityRequested(StartAnnotationActivityEvent evt) {
        closeLeftDrawer();
        startAnnotationActivity(evt.type);
    }

    /**
     * Launches the custom launch CFI or restores the last read location,
     * asking the user when the cloud and local locations differ
     */
    @Subscribe
    public void checkLastLocation(ShowWhereILeftEvent evt) {

        // Returns at once once this event has been handled; onResume clears the flag again.
        if(ReaderPreferencesMgr.getInstance().isLastLocationEvtHandled()) return;

        // A configured launch CFI takes precedence over any stored last location.
        if(!TextUtils.isEmpty(EpubNavigationHelper.getInstance().getLaunchCFI())) {
            launchCustomCFIFromSettings();
            return;
        }

        final Book book = ReaderCore.getInstance().getBook();
        // Nothing happens until at least one chapter is available on the device.
        if (book.isAnyChapterAvailable()) {
            final String lastLocationCloud = evt.getCfiString();
            final String lastLocationLocal = LastReadLocationMgr.getInstance().getLastLocationLocal();
            final boolean isCloudLocationAvailable = !TextUtils.isEmpty(lastLocationCloud);
            final boolean isLocalLocationAvailable = !TextUtils.isEmpty(lastLocationLocal);
            boolean isLocationsMatching = TextUtils.equals(lastLocationCloud, lastLocationLocal);

            // Cloud and local locations that both exist and differ make the user choose; a cloud
            // location alone, or one equal to the local one, is stored locally if needed and
            // opened; a local location alone is opened without setting the handled flag.
            if (isCloudLocationAvailable) {
                if(isLocalLocationAvailable && !isLocationsMatching) {
                    DialogInterface.OnClickListener positiveBtnListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            launchLocation(lastLocationCloud);
                            ReaderPreferencesMgr.getInstance().setLastLocationEvtHandled(true);
                        }
                    };

                    DialogInterface.OnClickListener negativeBtnListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ReaderPreferencesMgr.getInstance().setLastLocationEvtHandled(true);
                        }
                    };

                    showAlertWithDualBtns(getString(R.string.load_last_location_msg), getString(R.string.alert_ok),
                            positiveBtnListener, getString(R.string.alert_cancel), negativeBtnListener);
                } else {
                    if(!isLocalLocationAvailable) {
                        LastReadLocationMgr.getInstance().setLastLocation(lastLocationCloud);
                    }
                    launchLocation(lastLocationCloud);
                    ReaderPreferencesMgr.getInstance().setLastLocationEvtHandled(true);
                }
            } else if(isLocalLocationAvailable){
                LastReadLocationMgr.getInstance().setLastLocation(lastLocationLocal);
                launchLocation(lastLocationLocal);
            }
        }
    }

    @Subscribe
    public void onLinkDownloadedEvent(LinkDownloadCompletedWithFragOpenEvent linkDownloadedEvent) {
        bottomToolbar.onLinkDownloadedEvent();
        Book book = ReaderCore.getInstance().getBook();
        enableMenuIcons(book.isAnyChapterAvailable());
        unlockScrolling();
    }

    /**
     * Forwards every added seek bar entry to the bottom toolbar
     */
    @Subscribe
    public void onSeekBarEntryAdded(SeekBarEntryAddedEvt evt) {
        bottomToolbar.onSeekBarEntryAdded();
    }

    @Subscribe
    public void onScrollDidEndEvt(ScrollDidEndEvt scrollDidEndEvt) {
        String currentLocation = scrollDidEndEvt.getLocation();
        LastReadLocationMgr.getInstance().setLastLocation(currentLocation);
    }

    @Subscribe
    public void onPageSpreadNewPageEvent(LockableViewPagerNewPageEvent evt) {
        int viewPagerPGIndex = evt.getPageIndex();
        PageSpreadViewPagerItem item = getCurrentPageSpreadItem(viewPagerPGIndex);
        long cfiRef = RendererActivityHelper.getCfiForPageSpreadViewPagerItem(item);

        if (CFI.isValidCFI(cfiRef)) {
            String lastLocationString = NativeGlue.getStringRepCFI(cfiRef);
            if (!TextUtils.isEmpty(lastLocationString)) {
                LastReadLocationMgr.getInstance().setLastLocation(lastLocationString);
            }
        }

        refreshPageSpreadFragmentLayout(viewPagerPGIndex);
    }

    @Subscribe
    public void onChapterChangeEvent(ChapterChangeEvent chapterChangeEvent) {
        annotationsMgr.dismissPopup();

        if (ReaderCore.getInstance().getBook().getCurrentDataSource() == null ||
            !Book.isPkgIndexValid(ReaderCore.getInstance().getBook().getCurrentDataSource().getPackageIndex())) {
            return;
        }

        String lastLocation = NativeGlue.getStringRepCFI(EpubNavigationHelper.getInstance().getCurrentCfiRef());
        LastReadLocationMgr.getInstance().setLastLocation(lastLocation);
    }

    @Subscribe
    public void onShowAppendixEvent(ShowAppendixItemEvent showAppendixItemEvent) {
        Object appendixItem = showAppendixItemEvent.getAppendixItem();
        String glossaryHttpPath = showAppendixItemEvent.getGlossaryHttpPath();
        String glossaryFilePath = showAppendixItemEvent.getFilePath();
        String mGlossaryId = showAppendixItemEvent.getItemId();
        glossaryWindow = new AppendixPopupWindow(this, appendixItem, glossaryHttpPath, glossaryFilePath, mGlossaryId);
        glossaryWindow.showAtLocation(rendererLayout, Gravity.BOTTOM, 0, 0);
    }

    /**
     * Returns one of two fixed flag sets for setSystemUiVisibility: the first for full screen, the
     * second for the normal state.
     */
    private static int fullscreenFlags(boolean isOn) {
        return isOn ? 0x00000D06 : 0x00000500;
    }

    /**
     * Treats the bars as showing whenever the SYSTEM_UI_FLAG_FULLSCREEN bit is clear, so a
     * visibility of 0 counts as showing.
     */
    private boolean systemBarsAreShowing(int visibility) {
        return (visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0;
    }
}
