/*
 * Sets up process-wide state when the application starts. It publishes the application object as a
 * static context that AppConfig and other code read through getContext. Then it installs a
 * persistent cookie store, the RoboGuice injector and the HTTP cache, and starts an analytics
 * session when AppConfig allows it. The context is stored in attachBaseContext as well as in
 * onCreate, so it exists before onCreate runs. The AppConfig calls in onCreate depend on it.
 */
package com.landeto.cedmobile.app;

import analytics.Analytics;

import android.content.Context;
import android.content.res.Resources;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.brianjmelton.apcs.DefaultPersistentCookieStore;
import com.landeto.cedmobile.R;
import com.landeto.cedmobile.app.module.CedMobileModule;
import com.landeto.cedmobile.controller.FileSystemListener.FileSystemChangesListener;
import com.landeto.cedmobile.controller.io.net.HttpCacheUtil;

import java.io.File;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;

import roboguice.RoboGuice;
import roboguice.inject.InjectResource;

public class App extends MultiDexApplication {
	@InjectResource(R.string.app_name)
	String appName;
    private static Context _CONTEXT;
	private static final Object lock = new Object();
    
    @Override
    public void onCreate() {
        super.onCreate();
        synchronized(lock) {
        	App._CONTEXT = this;
		}
        new FileSystemChangesListener();
        // Writes back the environment that getEnvironment resolves. That is prod when nothing is
        // stored or the stored name matches no Environment constant, so afterwards the preference
        // holds a valid constant name.
        AppConfig.setEnvironment(AppConfig.getEnvironment());
        // Cookies persist in .cookies.dat inside the external files directory and every cookie is
        // accepted; getAssetsDir relies on the context set above.
        CookieHandler.setDefault( new CookieManager( new DefaultPersistentCookieStore(new File(AppConfig.getAssetsDir() + File.separator + ".cookies.dat")), CookiePolicy.ACCEPT_ALL) );
        RoboGuice.setBaseApplicationInjector(this, RoboGuice.DEFAULT_STAGE, RoboGuice.newDefaultRoboModule(this), new CedMobileModule());
        HttpCacheUtil.createCacheQuietly();
		// shouldCollectAnalytics returns true, so this branch is taken on every start.
		if (AppConfig.shouldCollectAnalytics()) {
			initializeTracker();
		}
    }

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// Manifest receivers may be built before onCreate (the Robolectric host does so), and
		// BookDownloadEventReceiver reads the context when its class loads.
		synchronized(lock) {
			App._CONTEXT = this;
		}
		MultiDex.install(this);
	}

	/**
	 * The enabled and debug-toast flags come from boolean resources, read through the static
	 * context that onCreate has already set to this object.
	 */
	private void initializeTracker() {
		Resources r = _CONTEXT.getResources();
		Analytics.startTrackerSession(
				this,
				r.getBoolean(R.bool.ga_enabled),
				r.getBoolean(R.bool.ga_debugToastEnabled)
		);
	}
    
    /**
     * Returns null until attachBaseContext has run.
     */
    public static Context getContext() {
    	return _CONTEXT;
    }
}
