package com.landeto.cedmobile.view.activity;

import analytics.Analytics;
import analytics.AnalyticsDispatchEvent;
import analytics.AnalyticsEnums;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.landeto.cedmobile.R;
import com.landeto.cedmobile.app.App;
import com.landeto.cedmobile.app.AppConfig;
import com.landeto.cedmobile.controller.bookdetail.BookDownloadEventReceiver;
import com.landeto.cedmobile.controller.bookdetail.DownloadProgress;
import com.landeto.cedmobile.controller.io.BookbagJsonDeserializer;
import com.landeto.cedmobile.controller.io.net.CEPAssetManager;
import com.landeto.cedmobile.controller.io.net.iatlas.sync.accounts.AccountUtil;
import com.landeto.cedmobile.controller.notifications.MHEUserNotificationManager;
import com.landeto.cedmobile.controller.notifications.NotificationsObserver;
import com.landeto.cedmobile.controller.util.BookFileUtil;
import com.landeto.cedmobile.controller.util.auth.AuthUtil;
import com.landeto.cedmobile.model.EPubReader.EPubCache;
import com.landeto.cedmobile.model.exception.NoRegisteredUserException;
import com.landeto.cedmobile.model.mob.AssetDetailWrapper;
import com.landeto.cedmobile.model.mob.Bookbag;
import com.landeto.cedmobile.model.mob.CEPAssetVO;
import com.landeto.cedmobile.model.mob.CEPBookVO;
import com.landeto.cedmobile.model.mob.TaskCompletedListener;
import com.landeto.cedmobile.view.activity.base.BaseDownloaderActivity;
import com.landeto.cedmobile.view.fragment.bookbag.AccountFragment;
import com.landeto.cedmobile.view.fragment.bookbag.BookDetailFragment;
import com.landeto.cedmobile.view.fragment.bookbag.BookListFragment;
import com.landeto.cedmobile.view.fragment.info.AlertsFragment;
import com.landeto.cedmobile.view.fragment.info.InfoFragmentTabFragment;
import com.landeto.cedmobile.view.fragment.settings.SettingsFragment;
import com.landeto.cedmobile.view.fragment.template.ModalMaskFragment;
import com.landeto.cedmobile.view.navdrawer.NavDrawerAdapter;
import com.landeto.clo.utils.FileUtils;
import com.landeto.ePubReader.android.models.Book;

import java.util.List;
import java.util.Vector;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Activity that displays: the list of MheBook, details about these, settings and general user information
 * It initialized with the book bag, displays MheBooks in the master pane, details about the selected MheBook on the secondary one
 * Changing to a different item on the drawer menu replaces the fragment on the first pane
 *  ___________  ___________
 * | Bookbag   |           |
 * |(Fragment) |           |
 * |           |           |
 * |           |           |
 * |           |           |
 * |           |           |
 * |           |           |
 * |___________|___________|
 */
public class CentralFragmentActivity extends BaseDownloaderActivity implements NotificationsObserver {

    /**
     * Intent extra flag; when true, the bookbag fragment built by selectItem gets a refresh
     * argument. Read and cleared by checkParameters.
     */
    public static final String PARAM_RELOAD = "com.landeto.cedmobile.intentflags.PARAM_RELOAD";

    private static final String LOG_TAG = "CentralFragmentActivity";

    private Activity context;
    private boolean firstFragmentAdded = false;
    private boolean twoPane;
    /**
     * Set from the launching or newest intent in checkParameters; only read when the bookbag
     * fragment is built.
     */
    private boolean mCalledWithReload;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // To ensure that no old title appears before we load our instance states.
        setTitle("");
        context = this;

        // Set the View*
        setContentView(R.layout.activity_main);
        setSupportActionBar((Toolbar) findViewById(R.id.tool_bar));
        getSupportActionBar().setDisplayUseLogoEnabled(true);
        getSupportActionBar().setIcon(R.drawable.logo_connected_new_2x);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(false);
        ListView drawerList = (ListView) findViewById(R.id.left_drawer);
        drawerList.setAdapter(new NavDrawerAdapter(this));
        drawerList.setOnItemClickListener(new DrawerItemClickListener());

        // Check whether a PARAM_RELOAD extra was passed
        checkParameters(getIntent());

        // Three start paths depend on whether the intent data carries a "t" query token. With a
        // token and no network, the stored session id is compared instead of logging in remotely.
        if (isUserSSO() && !FileUtils.isInternetAvailable(context)) {
            try {
                AccountManager am = AccountManager.get(App.getContext());
                String userSessionId = am.getUserData(AccountUtil.getAccount(), "PARAM_SESSION_ID");
                // getToken() is non-null on this path because isUserSSO() just checked it, so
                // equals() cannot throw here. A null stored session id simply fails the match.
                if (getToken().equals(userSessionId)) {
                    // Offline: load the stored book bag when the stored session matches the intent token
                    BookbagJsonDeserializer.getBookbag(context);
                    selectItem(0);
                } else {
                    // send login info
                    Intent sendLogin = new Intent(context, LoginActivity.class);
                    sendLogin.putExtra("SSOsuccess", false);
                    context.startActivity(sendLogin);
                }
            } catch (NoRegisteredUserException e) {
                e.printStackTrace();
                startActivity(new Intent(CentralFragmentActivity.this, LoginActivity.class));
                CentralFragmentActivity.this.finish();
            }

        } else if (isUserSSO()) {
            logInIfUserIsSSO(savedInstanceState);

        } else { // Do a standard login
            // Create an account to user the app without user ID
            if(AccountManager.get(this).getAccountsByType("com.mcgraw-hill.connected").length <= 0) {
                AccountManager.get(this).addAccount("com.mcgraw-hill.connected", "com.mcgraw-hill.connected", null, null, this, null, null);
            }

            // On recreation the FragmentManager restores the previous fragments, so adding one
            // again would stack a duplicate.
            if (savedInstanceState == null) {
                selectItem(0);
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        checkParameters(intent);
    }

    /**
     * Removing the extra after reading means a later recreation that reuses this intent does not
     * request a second refresh.
     */
    private void checkParameters(Intent intent) {
        mCalledWithReload = intent.getBooleanExtra(PARAM_RELOAD, false);
        // mCalledWithReload is overwritten on every call, so a new intent without the extra resets
        // it to false.
        if (mCalledWithReload) intent.removeExtra(PARAM_RELOAD); // Remove the extra once it has been read
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    public void onStop() {
        MHEUserNotificationManager.getInstance().unregisterObserver(this);
        super.onStop();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Reads the resources configuration rather than newConfig; after super has run they
        // describe the same orientation.
        int currentOrientation = getResources().getConfiguration().orientation;
        String orientationString = currentOrientation == Configuration.ORIENTATION_LANDSCAPE ?
                "Landscape" : "Portrait";

        // Track orientation change
        AnalyticsDispatchEvent anlDE = new AnalyticsDispatchEvent(AnalyticsEnums.AnalyticsEvent.ORIENTATION_CHANGED, orientationString, null);
        Analytics.trackEvent(anlDE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The account fragment is not on the back stack, so it is removed explicitly before
        // popping.
        if (item.getItemId() == android.R.id.home) {
            removeAccountFragment();
            getSupportFragmentManager().popBackStack();
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // The account overlay is closed first. With an empty back stack, back does nothing, so the
        // root screen never finishes the activity this way.
        if (getSupportFragmentManager().findFragmentByTag("accountFragment") != null) {
            removeAccountFragment();
        } else if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            super.onBackPressed();
        }
    }

    /* Bottom menu listeners */

    public void onOptionSelected(int option) {
        Log.d(LOG_TAG, "onOptionSelected " + option);
        FragmentManager fragmentManager = getSupportFragmentManager();

        // Option 0 returns through onBackPressed, which closes the account overlay or pops one
        // entry. Options 1 and 2 push onto the back stack under the same name.
        switch (option) {

            case 2:
                removeAccountFragment();
                fragmentManager.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                        .replace(R.id.content_frame, new AlertsFragment())
                        .addToBackStack("infoFragment")
                        .commit();
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                break;
            case 1:
                removeAccountFragment();
                fragmentManager.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                        .replace(R.id.content_frame, new InfoFragmentTabFragment())
                        .addToBackStack("infoFragment")
                        .commit();
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                break;
            case 0:
                onBackPressed();
                break;
        }
    }

    /**
     * Helper function to remove account fragment from window
     */
    private void removeAccountFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // The account fragment and the modal mask are expected to be added together under these
        // tags.
        AccountFragment accountFragment =  (AccountFragment) fragmentManager.findFragmentByTag("accountFragment");

        if (accountFragment != null) {
            ModalMaskFragment modalMaskFragment = (ModalMaskFragment) fragmentManager.findFragmentByTag("modalMask");

            this.getSupportFragmentManager().beginTransaction()
                    .remove(accountFragment)
                    .remove(modalMaskFragment)
                    .commit();
        }
    }

    /**
     * Load the corresponding fragment in the first view area (the smaller one) according to the position of the drawer element selected
     *
     * @param pos the position of the item selected
     */
    private void selectItem(final int pos) {

        // The SSO login callback calls this method, so the fragment transaction is posted to the
        // UI thread.
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // If no user can be found, send the user to the login screen
                try {
                    // pos must be a valid index into NavDrawerAdapter.options; any other value
                    // throws ArrayIndexOutOfBoundsException, which is not caught.
                    int drawerMenuTitleStringId = NavDrawerAdapter.options[pos].textId;

                    // Called for its exception: getAccount() throws NoRegisteredUserException when
                    // no user exists, which leads to the login redirect below.
                    Log.d(LOG_TAG, "User found : " + AccountUtil.getAccount().name);
                    Fragment fragment = null;
                    if (drawerMenuTitleStringId == R.string.drawer_bookbag) {
                        fragment = new BookListFragment();
                        Bundle args = new Bundle();

                        if (isUserSSO()) {
                            args.putBoolean("SSOsuccess", true);
                        }

                        if (mCalledWithReload) {
                            args.putBoolean("com.landeto.cedmobile.view.fragment.bookbag.BUNDLE_KEY_REFRESH", true);
                        }

                        fragment.setArguments(args);
                    } else if (drawerMenuTitleStringId == R.string.drawer_info) {
                        fragment = new InfoFragmentTabFragment();
                    } else if (drawerMenuTitleStringId == R.string.drawer_settings) {
                        fragment = new SettingsFragment();
                    }
                    // Else it's a separator. Abort.
                    else return;

                    FragmentManager fragmentManager = getSupportFragmentManager();

                    // To avoid back arrow in the app bar when the first fragment is added and avoid adding more than one fragment on the first pane
                    if (firstFragmentAdded) {
                        // Update the main content by replacing fragments
                        fragmentManager.beginTransaction()
                                .replace(R.id.content_frame, fragment)
                                .addToBackStack(getResources().getString(drawerMenuTitleStringId))
                                .commit();
                    } else {
                        firstFragmentAdded = true;
                        fragmentManager.beginTransaction().replace(R.id.content_frame, fragment).commit();
                    }
                } catch (NoRegisteredUserException e) {
                    // Login is started and this activity finished, so back from login does not
                    // return to an empty central screen.
                    Log.e(LOG_TAG, "There's no current user logging into the app, we send the user to the login screen");
                    startActivity(new Intent(CentralFragmentActivity.this, LoginActivity.class));
                    CentralFragmentActivity.this.finish();
                    e.printStackTrace();
                }
            }
        }); // End of run() override
    }

    /**
     * Loads the detail fragment about the selected MHEBook previously
     *
     * @param selectedBook the book the user clicked
     */
    public void onItemSelected(CEPBookVO selectedBook) {
        Log.i(LOG_TAG, "User clicked:\n" + selectedBook.toString());

        // twoPane is never set in this class, so it stays false unless changed elsewhere, and the
        // one-pane path runs.
        if (twoPane) {// TWO PANE

            // Create a bundle to send the selected MHEBook to the BookDetailFragmet as an argument
            Bundle arguments = new Bundle();
            arguments.putSerializable("ARG_BOOK", selectedBook);
            BookDetailFragment fragment = new BookDetailFragment();
            fragment.setArguments(arguments);

            // Replace second pane by the book detail fragment
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.book_detail_container, fragment)
                    .commit();

        } else { // ONE PANE
            // In one pane layout, we must show a detail view in a different activity
            Intent startBookDetailActivity = new Intent(this, BookDetailActivity.class);
            startBookDetailActivity.putExtra("ARG_BOOK", selectedBook);

            startActivity(startBookDetailActivity);
        }
    }

    /**
     * result is always called back exactly once, either through deleteAssetsWLib or directly with
     * true.
     */
    public void onDeleteBook(final CEPBookVO bookToDelete, final String bookAssetId, final TaskCompletedListener<Boolean> result) {

        // We must delete book files off the main thread
        new AsyncTask<Object, Object, Vector<AssetDetailWrapper>>() {


            @Override
            protected Vector<AssetDetailWrapper> doInBackground(Object... params) {

                // Create list of AssetDetailWrappers to delete. This will become part of separate mction after this AsyncTask completes
                Vector<AssetDetailWrapper> wrappersOfDownloads = new Vector<>();

                // If ID of asset is provided (not preloaded), use it to delete this single book
                if (! TextUtils.isEmpty(bookAssetId)) {
                    BookFileUtil.deleteEPub(bookAssetId);
                }
                // Else we need to delete ALL books
                else {
                    // For multiple books, we assume that there is only one iAtlas book (only one ePub) but there can be more than one asset (one for each volume), so delete all files
                    String bookExtBookId = bookToDelete.getiAtlasBook() != null ? bookToDelete.getiAtlasBook().getBookID() : null; // If iAtlasBook doesn't exist, abort with a null check

                    if (! TextUtils.isEmpty(bookExtBookId)) { // Don't try to delete an ePub if no ID is found
                        List<Book> epubs = EPubCache.getBooksByBookId(bookExtBookId);
                        // Delete the EPub only if it exists in cache
                        if (epubs != null && epubs.size() > 0) {
                            for (Book book : epubs) {
                                BookFileUtil.deleteEPub(book);
                            }
                        }
                    }

                    // Delete the files of all assets even if e-book is not found (?)
                    DownloadProgress downloadProgress = DownloadProgress.getInstance();
                    // getCepAssets() must not be null here, and each asset must have an iAtlas
                    // asset, or the loop throws on the background thread.
                    for (CEPAssetVO asset : bookToDelete.getCepAssets()) {

                        wrappersOfDownloads.add(Bookbag.getWrapper(asset));

                        // Add wrapper to set in case it's being downloaded
                        downloadProgress.addCancelingWrapper(Bookbag.getWrapper(asset));

                        // Mark the asset as not downloaded, which will display the proper message
                        Bookbag.getWrapper(asset).markNotDownloaded();
                        // Get the asset ID used to track the download
                        final String fileName = asset.getiAtlasAsset().getAssetID();

                        // If some asset couldn't be downloaded, attempt to retrieve partial downloads and delete it + the entry in the DownloadManager.
                        long id = downloadProgress.getDownloadId(fileName);
                        // A non-positive id means there is no tracked DownloadManager entry for
                        // this asset.
                        if (id > 0) {
                            // Removing the DownloadManager entry also removes its partial file.
                            // The local id and progress view mappings are then cleared so they no
                            // longer point to it.
                            BookDownloadEventReceiver.downloadManager.remove(id);
                            downloadProgress.removeDownloadId(fileName);
                            downloadProgress.removeProgressView(Bookbag.getWrapper(asset).getDestinationFilename());
                        }
                    }
                }
                return wrappersOfDownloads;
            }

            @Override
            protected void onPostExecute(Vector<AssetDetailWrapper> assetsToDelete) {
                super.onPostExecute(assetsToDelete);

                // Instruct controller to delete all book content and restore cell to default state
                if (assetsToDelete.size() > 0) {
                    CEPAssetManager.deleteAssetsWLib(assetsToDelete, true, result);
                }
                // If nothing to delete (we deleted a preloaded book), just report successful operation
                else result.onTaskCompleted(true);
            }

        }.execute();
    }

    /**
     * Helper class to listen when the user clicks a drawer menu option
     */
    private class DrawerItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            selectItem(position);
        }
    }

    private boolean isUserSSO() {
        // SSO is defined purely by a "t" query parameter in the intent data URI. An empty value
        // still counts as SSO.
        return getToken() != null;
    }

    private void logInIfUserIsSSO(Bundle savedInstanceState) {
        String token = getToken();

        if (token != null) {
            AuthUtil.asyncTokenBasedLogin(token, new Callback<Response>() {
                @Override
                public void failure(RetrofitError error) {
                    int alertMessageId = R.string.alert_sso_failed_msg; // Assume general failure message at first
                    // A 400 status is recognized only by substring on the error message.
                    // A null getMessage() keeps the general failure message.
                    if (error.getMessage() != null && error.getMessage().contains("400")) {
                        alertMessageId = R.string.alert_sso_bad_data_msg;
                    }
                    Log.d(LOG_TAG, "SSO login failed: " + error.getMessage());
                    AuthUtil.showAuthAlert(context, R.string.alert_sso_failed_title, alertMessageId);
                }

                @Override
                public void success(Response retrofitProxy, Response response) {
                    Log.d(LOG_TAG, "SSO login success");
                    // On first launch, a successful SSO still sends the user to LoginActivity, and
                    // no bookbag is loaded here.
                    if (AppConfig.getFirstLaunch()) {
                        Intent loginNormally = new Intent(context, LoginActivity.class);
                        context.startActivity(loginNormally);
                    } else {
                        BookbagJsonDeserializer.getBookbag(context);
                        selectItem(0);
                    }
                    // Tracked on every success, including the first-launch path.
                    Analytics.trackScreenView(CentralFragmentActivity.this, AnalyticsEnums.AnalyticsView.LOGIN, AppConfig.getAuthenticationType().getValue());
                }
            });
        }
    }

    private String getToken() {
        Intent intent = getIntent();
        // Always reads the activity's current intent. onNewIntent does not call setIntent, so a
        // token in a newer intent is not seen here.
        String token = intent.getDataString() != null ? Uri.parse(intent.getDataString()).getQueryParameter("t") : null;
        return token;
    }

    @Override
    public void onNewNotification(long notificationCode) {
    }
}
