/*
 * Hosts the app's bottom navigation between a books graph and a downloader graph, and on each
 * creation decides how the user's session is restored before tidying local download state. The
 * session check reads an SSO token from the launch intent's data URI. Offline, it compares that
 * token with the session id stored on the device account. Online, it logs in with the token.
 * Without a token, it falls back to reauthentication or the login screen. It then removes database
 * records for downloaded assets whose files are gone and re-queues downloads recorded as in
 * progress. Between onResume and onPause the activity is registered on the Otto bus, and every
 * download event it receives recounts the pending tasks shown on the downloader tab's badge.
 */
package com.landeto.cedmobile.view.activity

import analytics.Analytics
import analytics.AnalyticsEnums
import android.accounts.AccountManager
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.Window
import android.widget.FrameLayout
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.navigation.NavController
import androidx.navigation.ui.setupActionBarWithNavController
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.landeto.cedmobile.R
import com.landeto.cedmobile.app.App
import com.landeto.cedmobile.app.AppConfig
import com.landeto.cedmobile.controller.io.BookbagJsonDeserializer
import com.landeto.cedmobile.controller.io.net.CEPAssetManager
import com.landeto.cedmobile.controller.io.net.iatlas.sync.accounts.AccountUtil
import com.landeto.cedmobile.controller.io.net.iatlas.sync.adapter.SyncUtils
import com.landeto.cedmobile.controller.util.auth.AuthUtil
import com.landeto.cedmobile.events.CEPDownloadFailedEvent
import com.landeto.cedmobile.extensions.setupWithNavController
import com.landeto.cedmobile.model.dao.asset.AssetDAO
import com.landeto.cedmobile.model.dao.asset.AssetUserDAO
import com.landeto.cedmobile.model.exception.NoRegisteredUserException
import com.landeto.cedmobile.model.mob.AssetDetailWrapper
import com.landeto.cedmobile.model.mob.TaskCompletedListener
import com.landeto.cedmobile.view.activity.base.BaseDownloaderActivity
import com.landeto.clo.utils.FileUtils
import com.landeto.downloaderlibrary.events.CleanupCompleteEvent
import com.landeto.downloaderlibrary.events.DownloadCancelledEvent
import com.landeto.downloaderlibrary.events.DownloadCompleteEvent
import com.landeto.downloaderlibrary.events.DownloadInProgressEvent
import com.landeto.downloaderlibrary.events.UnzipCancelledEvent
import com.landeto.downloaderlibrary.events.UnzipCompleteEvent
import com.landeto.downloaderlibrary.services.DownloadService
import com.landeto.downloaderlibrary.utils.BusProvider
import com.squareup.otto.Subscribe
import java.io.File
import java.util.Vector
import retrofit.Callback
import retrofit.RetrofitError
import retrofit.client.Response

class NavigationActivity : BaseDownloaderActivity() {

    companion object {
        private val LOG_TAG = NavigationActivity::class.java.simpleName
    }

    /**
     * LiveData of the NavController for the currently selected tab; it stays null until
     * setupBottomNavigationBar runs and is read only by onSupportNavigateUp.
     */
    private var navigationController: LiveData<NavController>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Window features must be requested before setContentView adds content, otherwise Android
        // throws, so this call cannot move below the next line.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.activity_navigation)
        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.apply {
            //Removes "C E D" from standing next to app logo
            title = ""
            setDisplayUseLogoEnabled(true)
            setIcon(R.drawable.logo_connected_new_2x)
            setDisplayHomeAsUpEnabled(false)
            setHomeButtonEnabled(false)
        }
        // The progress overlay starts hidden and is shown only while the token-based SSO login is
        // in flight.
        hideProgess()

        // When state is being restored, onRestoreInstanceState builds the bar instead, so either
        // creation path sets it up exactly once.
        if (savedInstanceState == null) {
            setupBottomNavigationBar()
        }

        // These three steps run on every onCreate, including recreation after a configuration
        // change.
        hasSession(savedInstanceState)
        syncDeletedFiles()
        syncCurrentDownloads()
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        setupBottomNavigationBar()
    }

    override fun onResume() {
        super.onResume()
        // Handlers marked @Subscribe only receive bus events while registered, from here until
        // onPause; the badge is refreshed now to pick up any changes made while the activity was
        // paused.
        BusProvider.getInstance().bus.register(this)
        updateDownloadBadge()
    }

    override fun onPause() {
        BusProvider.getInstance().bus.unregister(this)
        super.onPause()
    }

    /**
     * Reads the pending count straight from DownloadService rather than tracking it here, so a
     * count of 0 hides the badge and 3 shows "3".
     */
    private fun updateDownloadBadge() {
        val bottomNavView = findViewById<BottomNavigationView>(
                R.id.bottom_nav_view)
        val badge = bottomNavView.getOrCreateBadge(R.id.downloader_navigation)
        badge.number = DownloadService.getNumberPendingTasks()
        badge.isVisible = badge.number > 0
    }

    private fun hasSession(savedInstanceState: Bundle?) {
        // The branch is chosen by the SSO token and connectivity. With a token and no connection,
        // the stored session id is checked. With a token and a connection, a token login runs.
        // With no token, reauthentication or the stored credentials decide.
        if (isUserSSO() && !FileUtils.isInternetAvailable(this)) {
            try {
                val accountManager = AccountManager.get(App.getContext())
                val account = AccountUtil.getAccount()
                // The session id is kept in the account's user data. Because isUserSSO held,
                // getToken is non-null, so only an exact match with the stored id loads the
                // bookbag offline.
                val token = accountManager.getUserData(account, "PARAM_SESSION_ID")
                if (token == getToken()) {
                    BookbagJsonDeserializer.getBookbag(this@NavigationActivity)
                } else {
                    goToLogin()
                }
            } catch (e: NoRegisteredUserException) {
                goToLogin()
                e.printStackTrace()
            }
        } else {
            if (isUserSSO()) {
                logInIfUserIsSSO()
            } else {
                if (shouldAttemptReauth()) {
                    try {
                        AuthUtil.attemptReauth()
                    } catch (e: NoRegisteredUserException) {
                        goToLogin()
                        e.printStackTrace()
                    }
                } else {
                    if (AppConfig.getLastUser() == null && AppConfig.getUserPassword() == null && AppConfig.getServerUserID() == null) {
                        /* User never logged in or his credentials have been cleared */
                        goToLogin()
                    } else {
                        /* User has a session */
                        val accountManager = AccountManager.get(this)
                        // If no account of this type exists on the device, AccountManager is asked
                        // to add one; passing this activity lets the authenticator show its own
                        // screens.
                        val accounts = accountManager.getAccountsByType("com.mcgraw-hill.connected")
                        if (accounts.size == 0) {
                            accountManager.addAccount("com.mcgraw-hill.connected", "com.mcgraw-hill.connected", null, null, this, null, null)
                        }
                    }
                }
            }
        }
    }

    private fun goToLogin() {
        // This activity is not finished, so it stays on the back stack beneath the login screen.
        val loginIntent = Intent(this, LoginActivity::class.java)
        loginIntent.putExtra("SSOsuccess", false)
        startActivity(loginIntent)
    }

    private fun shouldAttemptReauth(): Boolean {
        // Reauthentication is attempted whenever no server user ID is stored, regardless of the
        // other saved credentials.
        return AppConfig.getServerUserID() == null
    }

    /*
    * Checks if the user was logged in using SSO
    */
    private fun isUserSSO(): Boolean {
        // SSO here means only that the launch intent's data URI carries a t query parameter, so a
        // later launch without that parameter is treated as non-SSO.
        val token = getToken()
        return token != null
    }

    private fun logInIfUserIsSSO() {
        val token = getToken()
        if (token != null) {
            // The overlay is hidden again in failure below.
            showProgress()
            AuthUtil.asyncTokenBasedLogin(token, object : Callback<Response> {

                override fun success(t: Response?, response: Response?) {
                    Log.d(LOG_TAG, "SSO login success")
                    // On first launch the user is passed to LoginActivity; otherwise previously
                    // stored books are removed and a book sync is requested, so the list is
                    // rebuilt for this login.
                    if (AppConfig.getFirstLaunch()) { //first launch
                        val loginIntent = Intent(this@NavigationActivity, LoginActivity::class.java)
                        startActivity(loginIntent)
                    } else {
                        BookbagJsonDeserializer.deletePreviousBooks(this@NavigationActivity)
                        SyncUtils.Book.syncNow()
                    }
                    Analytics.trackScreenView(
                            this@NavigationActivity as Activity, AnalyticsEnums.AnalyticsView.LOGIN, AppConfig.getAuthenticationType().value
                    )
                }

                override fun failure(error: RetrofitError) {
                    var errorMessage = R.string.alert_sso_failed_msg
                    // A message such as "400 Bad Request" selects the bad-data text; a null, empty
                    // or other message keeps the generic SSO failure text.
                    if (error.message.isNullOrEmpty().not() && error.message!!.contains("400")) {
                        errorMessage = R.string.alert_sso_bad_data_msg
                    }
                    Log.d(LOG_TAG, "SSO login failed: ${error.message}")
                    AuthUtil.showAuthAlert(this@NavigationActivity, R.string.alert_sso_failed_title, errorMessage)
                    hideProgess()
                }
            })
        }
    }

    private fun getToken(): String? {
        // For example, data whose query contains t=abc yields "abc"; no data string, or data
        // without a t parameter, yields null.
        return if (intent.dataString != null) Uri.parse(intent.dataString).getQueryParameter("t") else null
    }

    /**
     * Each entry maps a parent asset to its child assets. A null or empty child list re-queues the
     * parent itself. Otherwise each child is re-queued individually and the parent is not.
     */
    private fun syncCurrentDownloads() {
        val currentDownloads = (AssetUserDAO
                .fetchDownloadingAssets(this@NavigationActivity).entries)

        for (entry in currentDownloads) {
            val key = entry.key
            val value = entry.value
            if (value == null || value.isEmpty()) {
                download(AssetDetailWrapper(
                        AssetDAO.fetchAsset(
                                key.assetId, this@NavigationActivity)))
            } else {
                for (childAsset in value) {
                    download(AssetDetailWrapper(
                            AssetDAO
                                    .fetchAsset(childAsset.assetId, this@NavigationActivity)))
                }
            }
        }
    }

    private fun syncDeletedFiles() { // Fetch downloaded assets from DB
        val deletedAssets = Vector<AssetDetailWrapper>()
        val downloadedAssets = (AssetUserDAO
                .fetchDownloadedAssets(this@NavigationActivity).values)
        // Null asset lists in the map are skipped.
        for (assets in downloadedAssets) {
            if (assets != null) {
                for (asset in assets) {
                    val id = asset.assetId
                    val AssetDetailWrapper = AssetDetailWrapper(AssetDAO.fetchAsset(
                            id, App.getContext()))
                    // The asset's directory decides whether the download still exists on disk.
                    val assetDir = AssetDetailWrapper.assetDir
                    val assetDirFile = File(assetDir)
                    var bDelete = false
                    if (assetDirFile.exists() == false) {
                        bDelete = true
                    } else {
                        // File.list returns null when the path is not a readable directory, and
                        // this is treated the same as an empty directory: the asset counts as
                        // deleted.
                        val files = assetDirFile.list()
                        if (files == null || files.size == 0) {
                            bDelete = true
                        }
                    }
                    if (bDelete == false) {
                        continue
                    }
                    // The asset-user rows for this asset and book are removed immediately; the
                    // collected wrappers are passed on for asset deletion after the loop.
                    val au = AssetUserDAO(this)
                    au.deleteAssetUsers(id, asset.bookId, this)
                    deletedAssets.add(AssetDetailWrapper)
                }
            }
        }

        // Delete the assets whose files are missing
        CEPAssetManager.deleteAssetsWLib(deletedAssets, true, object : TaskCompletedListener<Boolean> {

            // The completion result is ignored, so nothing in this activity reacts to whether the
            // deletion succeeded.
            override fun onTaskCompleted(bResult: Boolean?) {
            }
        })
    }

    /**
     * The overlay view is looked up on every call, so both helpers work at any point after
     * setContentView.
     */
    fun showProgress() {
        val booksProgress = findViewById<FrameLayout>(
                R.id.book_list_progress)
        booksProgress.visibility = View.VISIBLE
    }

    fun hideProgess() {
        val booksProgress = findViewById<FrameLayout>(
                R.id.book_list_progress)
        booksProgress.visibility = View.GONE
    }

    /**
     * Every download event recounts pending tasks instead of adjusting the badge by one, so
     * duplicate or out-of-order events still leave a correct count.
     */
    @Subscribe
    fun onDownloadInProgressEvent(event: DownloadInProgressEvent) {
        updateDownloadBadge()
    }

    @Subscribe
    fun onDownloadCompleteEvent(event: DownloadCompleteEvent) {
        updateDownloadBadge()
    }

    @Subscribe
    fun onCleanupCompleteEvent(event: CleanupCompleteEvent) {
        updateDownloadBadge()
    }

    @Subscribe
    fun onUnzipCompleteEvent(event: UnzipCompleteEvent) {
        updateDownloadBadge()
    }

    @Subscribe
    fun onUnzipCancelledEvent(event: UnzipCancelledEvent) {
        updateDownloadBadge()
    }

    @Subscribe
    fun onDownloadCancelledEvent(event: DownloadCancelledEvent) {
        updateDownloadBadge()
    }

    @Subscribe
    fun onCEPDownloadFailedEvent(event: CEPDownloadFailedEvent) {
        updateDownloadBadge()
    }
    /**
     * Called on first creation and when restoring state.
     */
    private fun setupBottomNavigationBar() {
        // Each graph in the list becomes one tab. The returned LiveData emits a new NavController
        // whenever the selected tab changes.
        val bottomNavigationView = findViewById<BottomNavigationView>(R.id.bottom_nav_view)

        val navGraphIds = listOf(R.navigation.books_navigation, R.navigation.downloader_navigation)

        // Setup the bottom navigation view with a list of navigation graphs
        val controller = bottomNavigationView.setupWithNavController(
                navGraphIds = navGraphIds,
                fragmentManager = supportFragmentManager,
                containerId = R.id.nav_host_container,
                intent = intent
        )
        // Whenever the selected controller changes, setup the action bar.
        controller.observe(this, Observer { navController ->
            setupActionBarWithNavController(navController)
        })
        navigationController = controller
    }

    override fun onSupportNavigateUp(): Boolean {
        // Returns false when the bar has not been set up yet or no controller has been emitted,
        // leaving up-navigation unhandled.
        return navigationController?.value?.navigateUp() ?: false
    }
}
