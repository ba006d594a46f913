package com.landeto.cedmobile.view.activity.resources;

import analytics.AnalyticsEnums;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.landeto.cedmobile.R;
import com.landeto.cedmobile.app.AppConfig;
import com.landeto.cedmobile.controller.io.net.iatlas.sync.ResourceRestUtils;
import com.landeto.cedmobile.controller.io.net.iatlas.sync.adapter.SyncUtils;
import com.landeto.cedmobile.controller.io.net.iatlas.sync.iAtlasRestAdapter;
import com.landeto.cedmobile.controller.io.net.iatlas.sync.provider.AbstractContentObserver;
import com.landeto.cedmobile.controller.receivers.OnAuthFailed;
import com.landeto.cedmobile.controller.resources.ResourceControllerJ;
import com.landeto.cedmobile.controller.util.ConnectivityUtil;
import com.landeto.cedmobile.controller.util.FileUtil;
import com.landeto.cedmobile.model.dao.asset.AssetHeaderJ;
import com.landeto.cedmobile.model.mob.Bookbag;
import com.landeto.cedmobile.model.ottoEvents.ResourceDownloadStart;
import com.landeto.cedmobile.model.ottoEvents.ResourceFilterData;
import com.landeto.cedmobile.model.ottoEvents.ResourceListData;
import com.landeto.cedmobile.model.ottoEvents.ResourceResultEvent;
import com.landeto.cedmobile.model.ottoEvents.ResourceSearchError;
import com.landeto.cedmobile.model.ottoEvents.ResourceSearchResultEvent;
import com.landeto.cedmobile.model.pojo.ResourceSearchQueryData;
import com.landeto.cedmobile.view.activity.base.BaseDownloaderActivity;
import com.landeto.cedmobile.view.adapter.resourceview.ResourceViewAdapter;
import com.landeto.cedmobile.view.fragment.resourceview.ResourceDirectoryFragmentJ;
import com.landeto.cedmobile.view.widgets.LockableViewPagerJ;
import com.landeto.downloaderlibrary.events.DownloadCancelledEvent;
import com.landeto.downloaderlibrary.events.DownloadCompleteEvent;
import com.landeto.downloaderlibrary.events.DownloadInProgressEvent;
import com.landeto.downloaderlibrary.events.DownloadNoAccessEvent;
import com.landeto.downloaderlibrary.events.DownloadUnauthorizedEvent;
import com.landeto.downloaderlibrary.utils.BusProvider;
import com.landeto.iatlasretro.service.AssetService;
import com.landeto.iatlasretro.service.ServiceConstants;
import com.landeto.mobileiatlasvos.service.iatlas.AssetVO;
import com.landeto.mobileiatlasvos.service.iatlas.LibraryVO;
import com.landeto.mobileiatlasvos.service.iatlas.interfaces.Resource;
import com.mikhaellopez.circularprogressbar.CircularProgressBar;
import com.squareup.otto.Subscribe;

import org.springframework.util.StringUtils;

import java.util.ArrayList;

import retrofit.Callback;

public class ResourceDirectoryActivity extends BaseDownloaderActivity implements ResourceDirectoryFragmentJ.OnListFragmentInteractionListener {
    public final static String EXTRA_RESOURCE_ID = "com.landeto.cedmobile.view.activity.resources.ResourceDirectoryActivity.EXTRA_RESOURCE_ID";
    public final static String EXTRA_BOOK_ID = "com.landeto.cedmobile.view.activity.resources.ResourceDirectoryActivity.EXTRA_BOOK_ID";
    public final static String EXTRA_BOOK_LIBRARY_ID = "com.landeto.cedmobile.view.activity.resources.ResourceDirectoryActivity.EXTRA_BOOK_LIBRARY_ID";
    public final static String EXTRA_BOOK_CONTENT_AREA = "com.landeto.cedmobile.view.activity.resources.ResourceDirectoryActivity.EXTRA_BOOK_CONTENT_AREA";

    private static final String SEARCH_THUMB_SIZE = "large";
    private static final int SEARCH_ITEM_PER_PAGE_COUNT = 100;
    private static final int SEARCH_PAGE_COUNT = 1;

    private final static String TAG = "ResourceDirectoryAct";

    private ResourceViewAdapter resourceAdapter;
    private LockableViewPagerJ viewPager;

    private ContentResolver resolver;

    private Toolbar toolbar;
    private TabLayout tabLayout;

    private FrameLayout spinnerView;
    private ProgressBar spinnerIndeterminate;
    private LinearLayout spinnerProgressHolder;
    private CircularProgressBar spinnerProgress;

    private ResourceControllerJ resourceController = null;

    private String rootResourceId;
    private String bookId;
    private String bookLibraryId;
    private String bookContentArea;
    private int numAttempts = 0;

    /*
        Set to the assetId of the UI asset we are currently downloading or attempting to download
     */
    private String downloadingAssetId = "";

    ContentObserver bookbagObserver = new AbstractContentObserver()
    {
        @Override
        public void onChange(boolean selfChange, Uri uri)
        {
            Log.i(TAG, "bookbagObserver.onChange");
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // Each book bag change posts a new 750 ms delayed check, so several rapid
                    // changes can each run the check below. The check always hides the spinner
                    // first.
                    new Handler().postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            showProgressSpinner(false);

                            // initialize the list of books and if the book bag is empty, kick off sync
                            mBooks = Bookbag.getBooks(ResourceDirectoryActivity.this);
                            Log.d(TAG," size of books: "+mBooks.size());
                            // Resync gives up only when numAttempts is exactly 2. onResume resets
                            // it to 0, and onDownloadUnauthorizedEvent also increments it, so a
                            // third increment past 2 would loop syncs.
                            if(numAttempts == 2 && mBooks.size() == 0)
                            {
                                alertUser(getString(R.string.no_resource_title), getString(R.string.no_resource_directory_message));
                            }
                            else if (mBooks.size() > 0)
                            {
                                // Books have arrived, so the login error is cleared. The
                                // controller is dropped so the next root result builds a fresh one
                                // instead of pushing onto a stale stack.
                                AppConfig.setLoginError(false);
                                resourceController = null;
                                pullLibraryItemsByResourceId(rootResourceId);
                            }
                            else
                            {
                                // An empty book bag triggers a book sync. Its completion changes
                                // CONTENT_URI, which calls this observer again.
                                SyncUtils.Book.syncNow();
                                numAttempts++;
                            }
                        }
                    }, 750);
                }
            });
        }
    };
    //**********************************************************************************************
    // Activity life cycle
    //**********************************************************************************************

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_resource_list);

        // Get a handle to the content resolver for registering the book bag cursor
        resolver = getContentResolver();

        // Link to spinner in layout
        spinnerView = findViewById(R.id.progressView);
        spinnerIndeterminate = findViewById(R.id.dl_progress_indeterminate);
        spinnerProgressHolder = findViewById(R.id.dl_progress_layout);
        spinnerProgress = findViewById(R.id.dl_progress_pie);

        // Register for Otto events
        BusProvider.getInstance().getBus().register(this);

        Bundle b = getIntent().getExtras();

        if (b != null)
        {
            rootResourceId = b.getString(ResourceDirectoryActivity.EXTRA_RESOURCE_ID);
            bookId = b.getString(EXTRA_BOOK_ID);
            bookLibraryId = b.getString(EXTRA_BOOK_LIBRARY_ID);
            bookContentArea = b.getString(EXTRA_BOOK_CONTENT_AREA);

            // The fetch starts before the toolbar and pager exist. It can only complete through
            // the bus, which is already registered above, so results arrive after onCreate
            // finishes on the UI thread.
            pullLibraryItemsByResourceId(rootResourceId);
        }

        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayUseLogoEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        toolbar.setTitle(R.string.resources);

        // TabLayout used for catalog nav
        resourceAdapter = new ResourceViewAdapter(getSupportFragmentManager());
        viewPager = (LockableViewPagerJ) findViewById(R.id.view_pager);
        viewPager.setAdapter(resourceAdapter);

        // Option - disable swipe between resource tabs
        viewPager.setCanSwipe(false);
        tabLayout = (TabLayout) findViewById(R.id.tab_layout);

        // Connect tab layout to view pager, but we will need to
        // add an onTabSelectedListener to handle drawing filtered list
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                Object tabData = tab.getTag();
                // Tags are set in the loop below. A tab selected before a controller exists only
                // changes the pager page.
                if (tabData instanceof ResourceControllerJ.DisplayedTab && resourceController != null) {
                    resourceController.setDisplayedTab(ResourceDirectoryActivity.this, (ResourceControllerJ.DisplayedTab) tabData);
                    updateLibraryDisplay();
                }
            }
            public void onTabUnselected(TabLayout.Tab tab) { }
            public void onTabReselected(TabLayout.Tab tab) { }
        });

        // Set alternate icons + identification for tabs
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            int iconPath = -1;
            ResourceControllerJ.DisplayedTab tabData = ResourceControllerJ.DisplayedTab.DIRECTORY;
            //default is DIRECTORY

            if (i == 0) {
                iconPath = R.drawable.ic_browse;
                tabData = ResourceControllerJ.DisplayedTab.DIRECTORY;
            } else if (i == 1) {
                iconPath = R.drawable.ic_search;
                tabData = ResourceControllerJ.DisplayedTab.SEARCH;
            }

            // Set icon and data for current tab
            tabLayout.getTabAt(i).setIcon(iconPath);
            tabLayout.getTabAt(i).setTag(tabData);
        }

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {
            }

            @Override
            public void onPageSelected(int position)
            {
                tabLayout.getTabAt(position).select();
            }

            @Override
            public void onPageScrollStateChanged(int state)
            {
            }
        });

        // A second listener that only switches the pager page. The earlier listener keeps the
        // controller's displayed tab in step.
        tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager) {
            @Override
            public void onTabSelected(TabLayout.Tab tab)
            {
                super.onTabSelected(tab);
            }
        });
    }

    //**********************************************************************************************
    // Events
    //**********************************************************************************************

    @Override
    protected void onDestroy()
    {
        BusProvider.getInstance().getBus().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Register to receive updates to the book bag
        numAttempts =0;
        // Resetting numAttempts here gives each visit a fresh allowance of sync retries. The
        // observer is only registered while resumed, so book bag changes are ignored in the
        // background.
        resolver.registerContentObserver(SyncUtils.Book.CONTENT_URI, false, bookbagObserver);
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Unsubscribe from book bag updates
        resolver.unregisterContentObserver(bookbagObserver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        switch (id) {
            case R.id.close_directory:
                this.finish();

                return true;

            default:
                break;
        }

        if (id == android.R.id.home)
        {
            onBackPressed();
            // onBackPressed may pop one level and stay on this screen. The Up arrow is set again
            // so it remains visible.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.resource_directory, menu);
        return true;
    }

    /**
     * Updates list fragment with data appropriate for current tab selection. If filter is not
     * loaded, fall back to full resource list.
     */
    public void updateLibraryFilter() {
        if (resourceController != null) {
            BusProvider.getInstance().getBus()
            .post(new ResourceFilterData(resourceController.getDisplayedTab(),
                                         resourceController.getIsFilterable(),
                                         resourceController.getFilterString()));
        }

        // Without a controller, no filter event is posted and only the pager is redrawn.
        viewPager.invalidate();

    }

    public void updateLibraryDisplay()
    {
        if (resourceController != null)
        {
            // A missing current node is only logged. The title and list are still read from the
            // controller.
            if (resourceController.getCurrentLibraryNode() == null)
            {
                Log.e(TAG, "[updateLibraryDisplay] oops! we don't have a resource controller current node");
            }

            // Update toolbar with current ResourceController state
            toolbar.setTitle(resourceController.getCurrentTitle());

            // Fill the fragment display with a new list and then refresh
            BusProvider.getInstance().getBus().post(new ResourceListData(resourceController.getCurrentResourceList(),
                                        resourceController.getDisplayedTab(),
                                                          resourceController.getCurrentSearchTerm(),
                                                          resourceController.getIsFilterable(),
                                                          resourceController.getFilterString()));
            viewPager.invalidate();
            // Setting the current item to itself makes the pager refresh its shown page after the
            // new list is posted.
            viewPager.setCurrentItem(viewPager.getCurrentItem());
        }
        else
        {
            Log.w(TAG, "[updateLibraryDisplay] empty list. Nothing to show.");
            // No controller means nothing has loaded. Fragments get an empty directory list with
            // no search term and no filter, so they never see a null list.
            BusProvider.getInstance().getBus().post(new ResourceListData(new ArrayList<>(),
                                        ResourceControllerJ.DisplayedTab.DIRECTORY,
                                                            "",
                                                                   false,
                                                                              ""));
        }
    }

    public void pullLibraryItemsByResourceId(String assetId)
    {
        if (!checkWebConnection())
        {
            return;
        }

        // Empty ids are ignored silently with no spinner. Recording the id lets download events
        // for it be matched by isCurrentDownload.
        if (!TextUtils.isEmpty(assetId))
        {
            showProgressSpinner(true);
            downloadingAssetId = assetId;
            ResourceRestUtils.getResources(assetId, this);
        }
    }

    public void filterLibraryItemsByKeyword(String keyword)
    {
        // We don't have to search across the network here, filter results by keyword only
        // if the keyword string is cleared don't pass in or we null pointer the fragment
        if (resourceController != null)
        {
            // Filtering is local only. A null controller still redraws through
            // updateLibraryFilter.
            resourceController.setFilterString(keyword);
        }

        updateLibraryFilter();
    }

    public void searchLibraryItemsByKeyword(String keyword)
    {
        // check if the device has network connection
        if (!checkWebConnection())
        {
            return;
        }

        // Keywords need at least 3 characters, for example "cat". Results use page 1, 100 items
        // per page and large thumbnails.
        if (!TextUtils.isEmpty(keyword) && keyword.length() > 2)
        {
            ResourceSearchQueryData queryData = new ResourceSearchQueryData(bookLibraryId, bookContentArea, keyword,
                                                                            SEARCH_PAGE_COUNT, SEARCH_ITEM_PER_PAGE_COUNT, SEARCH_THUMB_SIZE);

            showProgressSpinner(true);
            ResourceRestUtils.searchResources(queryData, this);
        }
        else
        {
            // String is too short to search
            String title = getString(R.string.resource_search_too_short_title);
            String message = getString(R.string.resource_search_too_short_msg);

            alertUser(title, message);
        }
    }

    private void fetchAssetFromiAtlasAsync(final String assetId, final Callback<AssetVO> callback)
    {
        // The request is started off the UI thread. The callback runs on whatever thread the
        // adapter uses, so UI work there needs posting back.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                AssetService service = iAtlasRestAdapter.getInstance().create(AssetService.class);

                service.getMobileAsset(assetId,
                                       ServiceConstants.TargetDevice.Android.toString(),
                                       ServiceConstants.ThumbnailSize.large.toString(),
                                       "true",
                                       callback);
            }
        }).start();
    }

    //**********************************************************************************************
    // Utility
    //**********************************************************************************************

    private boolean checkWebConnection()
    {
        if (!ConnectivityUtil.isWebAvailable(this))
        {
            // display message
            alertUser(getString(R.string.no_connection_title), getString(R.string.no_connection_message));

            return false;
        }

        return true;
    }

    private void showProgressSpinner(boolean show)
    {
        // ResourceLibraryActivity doesn't always initialize the spinnerView in onCreate()
        // so we need to always be sure that the variable is connected to the layout before
        // updating visibility
        if (this.spinnerView == null)
        {
            // A null spinnerView is looked up again before use. The other spinner views are
            // assumed to be set by onCreate.
            this.spinnerView = (FrameLayout)findViewById(R.id.progressView);
        }

        if (this.spinnerView != null)
        {
            // The spinner holder switch off the spinner
            if (show)
            {
                spinnerView.setVisibility(View.VISIBLE);

                // Show the indeterminate spinner and hide the progress view holder
                spinnerIndeterminate.setVisibility(View.VISIBLE);
                spinnerProgressHolder.setVisibility(View.GONE);
            }
            else
            {
                spinnerView.setVisibility(View.GONE);
            }
        }
    }

    private void updateProgressSpinner(double progress)
    {
        // Switches from the indeterminate spinner to the pie. These views are used before the null
        // check below, so the check does not guard them.
        spinnerIndeterminate.setVisibility(View.GONE);
        spinnerProgress.setVisibility(View.VISIBLE);
        spinnerProgressHolder.setVisibility(View.VISIBLE);

        if (spinnerProgress != null)
        {
            // The double progress is truncated to an int, for example 42.9 becomes 42.
            spinnerProgress.setProgress((int) (long) progress);
        }
    }

    private boolean isCurrentDownload(String assetId)
    {
        // downloadingAssetId starts and is reset as "" rather than null, so this never throws. An
        // empty incoming id matches only when nothing is downloading.
        return downloadingAssetId.equals(assetId);
    }

    private static boolean isNativeAppResource(AssetVO item)
    {
        // The app field can hold the literal text "null" as well as a real null. Both mean the
        // asset is not a native app.
        return item.getAssetMobileApps() != null && !item.getAssetMobileApps().equals("null");
    }

    private boolean isRootAsset(String assetId)
    {
        // Throws if assetId is null, because assetId is the receiver.
        return assetId.equals(rootResourceId);
    }

    @Override
    public void onBackPressed()
    {
        if (resourceController != null)
        {
            // Tell the resource viewer to move up one Asset or Asset Library
            if (resourceController.popCurrentViewStack())
            {
                updateLibraryDisplay();
            }
            else
            {
                // If stack is empty, allow use of back button
                super.onBackPressed();
            }
        }
        else
        {
            super.onBackPressed();
        }
    }

    //**********************************************************************************************
    // Network Call Callback / Event Bus Handlers
    //**********************************************************************************************

    @Subscribe
    public void onResourceResults(ResourceResultEvent result)
    {
        // We just cleared the wait for data, no matter what, shut off the busy spinner
        showProgressSpinner(false);
        boolean hasData = hasResourcesOrAssets(result);
        if (hasData)
        {
            // We may now have data so fire up the resource controller
            if (resourceController == null)
            {
                ResourceControllerJ.DisplayedTab currentTab = ResourceControllerJ.DisplayedTab.DIRECTORY;
                resourceController = new ResourceControllerJ(this, result.getResourceLibrary(), currentTab);
            }
            else
            {
                // We did have library data
                resourceController.pushNewResource(this, result.getResourceLibrary(), "");
            }

            updateLibraryDisplay();
        }
        else
        {
            // We were unable to find a chapter with the data, alert the user and cancels the search
            alertUser(getString(R.string.no_resource_title), getString(R.string.no_resource_directory_message));

            if (resourceController != null)
            {
                // An empty result undoes the level that was pushed for the failed click, so the
                // display stays on its parent.
                resourceController.popLibraryStack();
            }
        }
    }

    public static boolean hasResourcesOrAssets(ResourceResultEvent result) {
        // No result or library, return failure
        if (result == null || result.getResourceLibrary() == null) {
            return false;
        }

        // If we have libraries, we have valid data to return
        return (result.getResourceLibrary().getLibraryLibraries() != null && !result.getResourceLibrary().getLibraryLibraries().isEmpty()) ||
                (result.getResourceLibrary() != null && !ResourceControllerJ.hasFilteredAssetsToEmpty(result.getResourceLibrary()));

    }

    @Subscribe
    public void onResourceSearchResults(ResourceSearchResultEvent result)
    {
        // We just cleared the wait for data, no matter what, shut off the busy spinner
        showProgressSpinner(false);

        if ((result != null) && (result.getResourceLibrary() != null))
        {
            // We may now have data so fire up the resource controller
            if (resourceController == null)
            {

                // A search result with no controller yet creates one showing the search tab.
                ResourceControllerJ.DisplayedTab currentTab = ResourceControllerJ.DisplayedTab.SEARCH;
                resourceController = new ResourceControllerJ(this, result.getResourceLibrary(), currentTab);
            }
            else
            {
                // We did have library data
                resourceController.pushNewSearchResults(result.getResourceLibrary(), result.getKeyword());
            }

            updateLibraryDisplay();
        }
        else
        {
            // We were unable to find data, alert the user and cancels the search
            alertUser(getString(R.string.no_resource_title), getString(R.string.no_resource_search_message));

            if (resourceController != null)
            {
                // A failed search pops the search stack, not the library stack.
                resourceController.popSearchStack();
            }
        }
    }

    @Subscribe
    public void onDownloadUnauthorizedEvent(DownloadUnauthorizedEvent event)
    {
        // Download Unauthorized (401) - If it's one of the UI elements then acknowledge it
        if (isCurrentDownload(event.getIdentifier()) || isRootAsset(event.getIdentifier()))
        {
            this.downloadingAssetId = "";
            showProgressSpinner(false);

            // Either we have a 401 on the root asset (resource controller does not exist there)
            // or we have a 401 from a failed item click
            if (checkWebConnection())
            {
                // The first 401 runs a book sync, and the observer then retries. After one
                // attempt, the asset is reported as unavailable instead of syncing again.
                if (numAttempts > 0)
                    alertUser(getString(R.string.resource_unavailable_title), getString(R.string.resource_unavailable_msg));
                else
                {
                    showProgressSpinner(true);
                    SyncUtils.Book.syncNow();
                    numAttempts++;
                }
            }
        }
    }

    /**
     * Fired when there is an attempt to download a resource we aren't entitled to
     */
    @Subscribe
    public void onDownloadNoAccessEvent(DownloadNoAccessEvent event)
    {
        if (isCurrentDownload(event.getIdentifier()) || isRootAsset(event.getIdentifier()))
        {
            // The analytics call is skipped when nothing has loaded yet, because the controller is
            // null then.
            if (null != resourceController)
            {
                // Log for analytics
                resourceController.sendAnalytics(AnalyticsEnums.AnalyticsEvent.RESOURCES_OPEN_UNSUPPORTED, event.getIdentifier());
            }

            showProgressSpinner(false);
            // Alert the user that the asset is unavailable
            alertUser(getString(R.string.resource_unavailable_title), getString(R.string.resource_unavailable_msg));
        }
    }

    @Subscribe
    public void onResourceSearchFailed(ResourceSearchError e)
    {
        showProgressSpinner(false);
        alertUser("Search Failed", e.getErrorMessage());
    }

    /**
     * Fired when there is an auth error somewhere
     */
    @Subscribe
    public void onDispatchAuthFailed(OnAuthFailed result)
    {
        showProgressSpinner(false);
        // Clearing the id makes any late download events for the failed asset get ignored.
        this.downloadingAssetId = "";
        AppConfig.setLoginError(true);
        alertUserMustClose(getString(R.string.alert_auth_error_title),getString(R.string.alert_auth_sso_error_body));
    }

    @Subscribe
    public void onDownloadCompleteEvent(DownloadCompleteEvent event)
    {
        // Events for other downloads are ignored, and only the tracked one hides the spinner.
        if (isCurrentDownload(event.getIdentifier()))
        {
            this.downloadingAssetId = "";
            showProgressSpinner(false);
        }
    }

    @Subscribe
    public void onDownloadCancelledEvent(DownloadCancelledEvent event)
    {
        if (isCurrentDownload(event.getIdentifier()))
        {
            this.downloadingAssetId = "";
            showProgressSpinner(false);
        }
    }

    @Subscribe
    public void onDownloadInProgressEvent(DownloadInProgressEvent event)
    {
        if (isCurrentDownload(event.getIdentifier()))
        {
            showProgressSpinner(true);
            updateProgressSpinner(event.getProgressValue());
        }
    }

    @Subscribe
    public void onResourceDownloadStart(ResourceDownloadStart event)
    {
        // Only change the ID of the resource being downloaded if it is the current download
        if (isCurrentDownload(event.getInitialAssetId()))
        {
            this.downloadingAssetId = event.getDownloadingAssetId();
        }
    }

    //**********************************************************************************************
    // ResourceDirectoryFragmentJ.OnListFragmentInteractionListener
    //**********************************************************************************************

    @Override
    public void onListFragmentInteraction(Resource resource)
    {
        if (resourceController != null)
        {
            if (resource instanceof AssetVO)
            {
                AssetVO asset = (AssetVO) resource;

                // Save the clicked asset for recent list, noop if already added
                resourceController.markAssetClicked(asset);

                if (!StringUtils.isEmpty(asset.getAssetURL()))
                {
                    String contentType = null;

                    if (asset.getAssetFileExt() != null)
                    {
                        // With no file extension, contentType stays null. That skips external
                        // handling and falls through to the native app or media branches.
                        contentType = FileUtil.getMimeTypeFromExtension(asset.getAssetFileExt()).toLowerCase();
                    }
                    asset.getAssetType();

                    if (checkWebConnection()) 
                    {
                        // Application and video MIME types are resolved externally. The id is
                        // tracked first so that download events match it.
                        if (contentType != null && (contentType.contains("application") || contentType.contains("video")))
                        {
                            downloadingAssetId = asset.getAssetID();
                            resourceController.sendAnalytics(AnalyticsEnums.AnalyticsEvent.RESOURCES_OPEN_EXTERNAL, asset.getAssetID());
                            ResourceControllerJ.resolveAsset(asset, this.bookId, contentType);
                        }
                        else if (isNativeAppResource(asset))
                        {
                            NativeAppLauncher nativeAppLauncher = new NativeAppLauncher(this, asset, this.bookId);
                            nativeAppLauncher.launch();
                        }
                        else
                        {
                            Intent intent = new Intent(ResourceDirectoryActivity.this, ResourceMediaActivityJ.class);
                            Bundle bundle = new Bundle();
                            // The "AssetVO" key must match what ResourceMediaActivityJ reads.
                            bundle.putSerializable("AssetVO", asset);
                            intent.putExtras(bundle);

                            resourceController.sendAnalytics(AnalyticsEnums.AnalyticsEvent.RESOURCES_OPEN_INTERNAL, asset.getAssetID());
                            startActivity(intent);
                        }
                    }
                }
            }
            else
            {   // Allow user to retry connection if they back out from recoverable error
                if (!checkWebConnection()) return;

                // The pushed node becomes current. The branches below decide whether it already
                // has data or must be fetched.
                resourceController.pushNewResource(this, resource, "");

                // resource is a LibraryVO or AssetHeaderJ
                // if node not populated, populate it
                Resource node = resourceController.getCurrentLibraryNode();
                if (node instanceof LibraryVO)
                {
                    LibraryVO library = (LibraryVO) node;

                    // Child libraries that are already loaded are shown at once without a network
                    // call.
                    if (library.getLibraryLibraries() != null)
                    {
                        // has children...updateLibraryDisplay
                        updateLibraryDisplay();
                    }
                    else if (library.getLibraryResources() != null)
                    {
                        // has assets...do nothing??
                        // We don't currently have a situation where a library has assets till we download
                        Log.e(TAG, "[onListFragmentInteraction] should not reach here...");
                    }
                    else
                    {
                        // retrieve libraries by resource id..and update library display
                        pullLibraryItemsByResourceId(library.getLibraryId());
                    }
                }
                else if (node instanceof AssetVO)
                {
                    // we should never get here..clicking on assets fires another activity
                    AssetVO asset = (AssetVO) node;
                }
                else if (node instanceof AssetHeaderJ)
                {
                    AssetHeaderJ test = (AssetHeaderJ) node;
                    // update LibraryDisplay if this is a nested internal node
                    // (Certain user selections yield hidden nodes, we don't want to display those twice)
                    updateLibraryDisplay();
                }
            }
        }
    }

    /**
     * Accessed to get the current library list from the resource controller
     */
    public ArrayList<Resource> getCurrentLibraryList()
    {
        // Returns an empty list instead of null when nothing has loaded.
        ArrayList<Resource> resourceList = new ArrayList<>();
        if (resourceController != null)
        {
            resourceList = resourceController.getCurrentResourceList();
        }

        return resourceList;
    }

    /**
     * Executes a resource search query with the specified keyword
     */
    public void executeSearch(String keyword) {
        searchLibraryItemsByKeyword(keyword);
    }

    /**
     * Asks the resource controller to filter the list by the keyword
     */
    public void executeFilter(String keyword) {
        filterLibraryItemsByKeyword(keyword);
    }
}
