/*
 * Starts the reader in two hops. The static launch methods validate the parameters, fill in
 * defaults and configure shared singletons, then start this activity, which starts
 * RendererActivity and finishes itself. configAndStartReader sets the book, flavor, server port,
 * user role, launch CFI and annotation data manager before this activity exists, so they are
 * already in place when the renderer starts. The bottom toolbar factory travels as a Serializable
 * intent extra from the launch call, through this activity, to the renderer.
 */
package com.landeto.ePubReader.android.launcher;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import com.example.readerlib.R;
import com.landeto.ePubReader.android.annotations.dataMgr.AnnotationsDataMgr;
import com.landeto.ePubReader.android.annotations.dataMgr.DataManagersType;
import com.landeto.ePubReader.android.annotations.dataMgr.FirebaseAnnotationsDataMgr;
import com.landeto.ePubReader.android.events.FirebaseAuthEvent;
import com.landeto.ePubReader.android.firebase.AuthenticateFirebaseTask;
import com.landeto.ePubReader.android.internal.EpubNavigationHelper;
import com.landeto.ePubReader.android.internal.ReaderCore;
import com.landeto.ePubReader.android.internal.ReaderPreferencesMgr;
import com.landeto.ePubReader.android.models.Book;
import com.landeto.ePubReader.android.nativeGlue.NativeGlue;
import com.landeto.ePubReader.android.utils.exceptions.TTSExceptions.TTSLanguageUnavilableException;
import com.landeto.ePubReader.android.viewRenderer.bottomToolbar.DefaultBottomToolbarFactory;
import com.landeto.ePubReader.android.viewRenderer.bottomToolbar.RendererViewBottomToolbarFactory;
import com.landeto.ePubReader.android.viewRenderer.utils.TTSMgr;
import com.landeto.ePubReader.android.viewRenderer.viewController.RendererActivity;
import com.squareup.otto.Subscribe;

public class SdkLauncherActivity extends AppCompatActivity {

    private static final String TAG = SdkLauncherActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launcher);

        // Starts Firebase authentication; onCreate goes on to start the renderer without checking
        // its result.
        authenticateFirebase();

        performOptionalConfig();

        // Passes on the factory extra that configAndStartReader put into the intent.
        startRendererView((RendererViewBottomToolbarFactory)getIntent().getSerializableExtra(BOTTOM_TOOLBAR_FACTORY_EXTRA));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The action bar's up button behaves like the back button.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    private void authenticateFirebase() {
        new AuthenticateFirebaseTask().execute();
    }

    /**
     * Runs on every create, after configAndStartReader, and replaces the data manager type and
     * instance chosen there with Firebase ones; because it is protected, a subclass can override
     * it.
     */
    protected void performOptionalConfig() {
        ReaderPreferencesMgr.getInstance().setCurrentDataMngrType(DataManagersType.FIREBASE);
        AnnotationsDataMgr.setInstance(new FirebaseAnnotationsDataMgr());
    }

    private void startRendererView(RendererViewBottomToolbarFactory bottomToolBarFactory) {
        Intent intent = new Intent();
        intent.setClass(this, RendererActivity.class);
        intent.putExtra(BOTTOM_TOOLBAR_FACTORY_EXTRA, bottomToolBarFactory);
        startActivity(intent);

        // Finishing removes this launcher from the back stack, so going back from the reader does
        // not return here.
        finish();
    }

    private static final String BOTTOM_TOOLBAR_FACTORY_EXTRA = "bottomToolbarFactoryExtra";

    @Subscribe
    public void onFirebaseAuthDone(FirebaseAuthEvent event) {
        if (event.getFirebaseError() != null) {
            Log.e(TAG, "Firebase user authentication failure!");
        }
    }

    /**
     * Launches with no launch CFI, data manager or toolbar factory, so the Firebase and
     * default-toolbar fallbacks apply.
     */
    public static void launch(Context context, Book book, String flavor) {
        SdkLauncherParameters launcherParameters = SdkLauncherParameters.builder()
                .setContext(context)
                .setBook(book)
                .setFlavor(flavor)
                .build();

        configAndStartReader(launcherParameters);
    }

    public static void launch(Context context, Book book, String launchCFI, String flavor) {
        SdkLauncherParameters launcherParameters = SdkLauncherParameters.builder()
                .setContext(context)
                .setBook(book)
                .setFlavor(flavor)
                .setLaunchCFI(launchCFI)
                .build();
        configAndStartReader(launcherParameters);
    }

    public static void launch(SdkLauncherParameters launcherParameters) {
        configAndStartReader(launcherParameters);
    }

    private static void configAndStartReader(SdkLauncherParameters launcherParameters) {
        // Throws IllegalArgumentException before any shared state is touched; the Builder already
        // rejects these nulls, and this check also covers other SdkLauncherParameters
        // implementations.
        checkArgs(launcherParameters.context(), launcherParameters.book());
        // An application context set by an earlier launch is kept, so only the first launch stores
        // one.
        if (ReaderCore.getInstance().getApplicationContext() == null) {
            ReaderCore.getInstance().setApplicationContext(launcherParameters.context().getApplicationContext());
        }

        ReaderCore.getInstance().setAppFlavor(launcherParameters.flavor());
        ReaderCore.getInstance().setServerPort(getServerPort(launcherParameters.flavor()));

        try {
            // Creates the TTS manager up front; if the language is unavailable, the exception is
            // printed and the launch continues.
            TTSMgr.getInstance();
        } catch (TTSLanguageUnavilableException e) {
            e.printStackTrace();
        }

        ReaderCore.getInstance().setBook(launcherParameters.book());

        // The user role is passed on only when the book's LTI params contain "roles".
        String role = ReaderCore.getInstance().getBook().getLtiContext().getParams().get("roles");
        if (role != null) {
            // The role is lowercased first, so "Instructor" is passed as "instructor".
            NativeGlue.setUserRole(ReaderCore.getInstance().getContainerRef(), role.toLowerCase());
        }


        // if CFI has a valid value pass it in
        if (!TextUtils.isEmpty(launcherParameters.launchCFI())) {
            EpubNavigationHelper.getInstance().setLaunchCFI(launcherParameters.launchCFI());
        }

        // A null data manager and a FirebaseAnnotationsDataMgr both record FIREBASE; any other
        // implementation records OTHER, and the matching manager is installed as the active
        // instance below.
        if (launcherParameters.dataMgr() == null) {
            ReaderPreferencesMgr.getInstance().setCurrentDataMngrType(DataManagersType.FIREBASE);
        } else {
            if (launcherParameters.dataMgr() instanceof FirebaseAnnotationsDataMgr) {

                ReaderPreferencesMgr.getInstance().setCurrentDataMngrType(DataManagersType.FIREBASE);
            } else {
                ReaderPreferencesMgr.getInstance().setCurrentDataMngrType(DataManagersType.OTHER);
            }
        }

        AnnotationsDataMgr.setInstance(launcherParameters.dataMgr() != null ? launcherParameters.dataMgr() : new FirebaseAnnotationsDataMgr());
        Intent launchReaderIntent = new Intent(launcherParameters.context(), SdkLauncherActivity.class);
        launchReaderIntent.putExtra(BOTTOM_TOOLBAR_FACTORY_EXTRA, launcherParameters.bottomToolbarFactory() != null ? launcherParameters.bottomToolbarFactory() : new DefaultBottomToolbarFactory());

        //resetting the last location event handled flag.
        ReaderPreferencesMgr.getInstance().setLastLocationEvtHandled(false);
        launcherParameters.context().startActivity(launchReaderIntent);
    }

    private static void checkArgs(Context context, Book book) {
        if (context == null) {
            throw new IllegalArgumentException("Passed in Context is null");
        }

        if (book == null) {
            throw new IllegalArgumentException("Passed in Book is null");
        }
    }


    /**
     * Uses TextUtils.equals, so a null flavor compares without error and gets the default: "atd"
     * gives 8081, "readAnywhere" gives 8082, and anything else gives 8080.
     */
    private static int getServerPort(String appFlavor) {
        if (TextUtils.equals(appFlavor, "atd")) {
            return 8081;
        } else if (TextUtils.equals(appFlavor, "readAnywhere")) {
            return 8082;
        }

        return 8080;
    }

    /**
     * Sets the CFI as given, without the empty check that configAndStartReader applies.
     */
    public static void changeLaunchCFI(String launchCFI) {
        EpubNavigationHelper.getInstance().setLaunchCFI(launchCFI);
    }
}
