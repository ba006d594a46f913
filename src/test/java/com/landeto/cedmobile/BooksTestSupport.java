package com.landeto.cedmobile;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.landeto.cedmobile.app.App;
import com.landeto.cedmobile.app.AppConfig;
import com.landeto.cedmobile.controller.io.net.iatlas.sync.Environment;
import com.landeto.cedmobile.controller.io.net.iatlas.sync.accounts.AccountUtil;
import com.landeto.cedmobile.controller.io.net.iatlas.sync.iAtlasRestAdapter;
import com.landeto.cedmobile.controller.io.net.iatlas.sync.service.SyncService;
import com.landeto.cedmobile.controller.util.auth.AuthUtil;
import com.landeto.cedmobile.controller.util.auth.AuthenticationCallbacks;
import com.landeto.cedmobile.model.dao.DatabaseHelper;
import com.landeto.downloaderlibrary.services.DownloadService;

import java.io.File;
import java.security.Provider;
import java.security.Security;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.apache.commons.io.FileUtils;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.util.ReflectionHelpers;

import retrofit.RetrofitError;
import stubs.keystore.AndroidKeyStoreStandIn;
import stubs.server.StubServer;

/**
 * The books tests' host side: a stand-in server on a copy of its data, a signed-in user, and the
 * sync framework's part (Robolectric's requestSync runs nothing).
 */
public class BooksTestSupport {

    /**
     * The app requests syncs for this authority; the sync status lookup and startSync use the same
     * string.
     */
    public static final String AUTHORITY = "com.landeto.cedmobile.controller.net.iatlas.sync.provider";

    private static StubServer server;
    private static File data;
    private static Boolean spongyCastleBefore;

    /** Starts the server on a fresh copy of its data and signs the user in through AuthUtil. */
    public static void signIn(String username, String password) throws Exception {
        // Statics are cleared before anything opens the database or folders again.
        resetStatics();
        AndroidKeyStoreStandIn.install();
        // A server left by an earlier signIn is stopped, so only one runs.
        if (server != null) {
            server.stop();
        }
        data = new File(App.getContext().getCacheDir(), "server-data");
        // Works on a copy, so editServer and the server's own writes never reach
        // stubs/server/data, and each signIn starts from the original.
        FileUtils.copyDirectory(new File("stubs/server/data"), data);
        // The reader puts SpongyCastle first (ReaderCore), and its PKCS12 cannot read the JDK trust
        // store that the server's TLS setup loads: the JDK's own providers serve the start.
        Provider spongyCastle = Security.getProvider("SC");
        // Recorded only on the first signIn after stop, so a repeated signIn keeps the state from
        // before the tests changed it.
        if (spongyCastleBefore == null) {
            spongyCastleBefore = spongyCastle != null;
        }
        Security.removeProvider("SC");
        try {
            server = StubServer.start(data);
        } finally {
            if (spongyCastle != null) {
                Security.insertProviderAt(spongyCastle, 1);
            }
        }
        System.setProperty(Environment.HOST_PROPERTY, server.baseUrl().substring("http://".length()));
        System.setProperty(Environment.SCHEME_PROPERTY, "http");
        iAtlasRestAdapter.destroy();
        // done[0] means success and done[1] failure; an array lets the callbacks set them.
        final boolean[] done = new boolean[2];
        AuthUtil.asyncAttemptLogin(username, password, new AuthenticationCallbacks() {
            @Override public void onAuthSuccess(Intent intent) { done[0] = true; }
            @Override public void onAuthFailure(RetrofitError error) { done[1] = true; }
        });
        // Success also waits for the server user ID, which may arrive after the callback. Failure
        // ends the wait at once and the assertion below fails.
        until(() -> done[1] || (done[0] && AppConfig.getServerUserID() != null));
        assertTrue("signed in", done[0]);
    }

    public static StubServer server() {
        return server;
    }

    /** Stops the server; the reader's provider, when the app's code put it in, goes again. */
    public static void stop() {
        if (server != null) {
            server.stop();
            server = null;
        }
        // The provider is removed only when it was absent before the first signIn, that is, when
        // app code put it in during the test.
        if (Boolean.FALSE.equals(spongyCastleBefore)) {
            Security.removeProvider("SC");
        }
        // Cleared so the next signIn records the state afresh.
        spongyCastleBefore = null;
        System.clearProperty(Environment.HOST_PROPERTY);
        System.clearProperty(Environment.SCHEME_PROPERTY);
    }

    /** Forgets the database and folders that the previous test's application opened. */
    public static void resetStatics() {
        // These names must match the classes' private static fields; after a rename,
        // ReflectionHelpers throws here.
        ReflectionHelpers.setStaticField(DatabaseHelper.class, "instance", null);
        ReflectionHelpers.setStaticField(DatabaseHelper.class, "cloPlayerDb", null);
        ReflectionHelpers.setStaticField(AppConfig.class, "externalStorageDir", null);
        ReflectionHelpers.setStaticField(SyncService.class, "sSyncAdapter", null);
    }

    /** Changes the server's data file, e.g. to give a user another course. */
    public static void editServer(Consumer<ObjectNode> change) throws Exception {
        ObjectMapper mapper = new ObjectMapper();
        // Edits the copy, so a change lasts until the next signIn copies the data again.
        File file = new File(data, "server.json");
        ObjectNode json = (ObjectNode) mapper.readTree(file);
        change.accept(json);
        mapper.writeValue(file, json);
    }

    /**
     * Does what the sync framework does for a sync the app requested: binds SyncService and starts
     * the sync on its adapter, then waits until the adapter notifies the bookbag URI.
     */
    public static void performRequestedSync() throws Exception {
        Account account = AccountUtil.getAccount();
        ShadowContentResolver.Status status = ShadowContentResolver.getStatus(account, AUTHORITY);
        // Fails when the app requested no sync. The count is reset, so the next call needs a new
        // request.
        assertTrue("the app requested a sync", status.syncRequests > 0);
        status.syncRequests = 0;
        ShadowContentResolver resolver = shadowOf(App.getContext().getContentResolver());
        // The wait below looks only for notifications that come after this count.
        int notified = resolver.getNotifiedUris().size();
        // The adapter takes sync requests from the system only.
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        // Each call builds a new SyncService and binds it with the sync adapter action.
        ISyncAdapter adapter = ISyncAdapter.Stub.asInterface(Robolectric.buildService(SyncService.class)
                .create().get().onBind(new Intent("android.content.SyncAdapter")));
        adapter.startSync(new ISyncContext.Stub() {
            // Both callbacks are ignored; the end of the sync is detected by a notified URI.
            @Override public void sendHeartbeat() { }
            @Override public void onFinished(SyncResult result) { }
        }, AUTHORITY, account, new Bundle());
        // Any URI notified after the start ends the wait.
        until(() -> resolver.getNotifiedUris().size() > notified);
    }

    /**
     * Hands each intent the app started to the download service, as the system would; returns the
     * service, created on first use.
     */
    public static ServiceController<DownloadService> runServices(ServiceController<DownloadService> service) {
        Intent started;
        // Drains every started intent, including those started while earlier ones were handled.
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (service == null) service = Robolectric.buildService(DownloadService.class, started).create();
            // Every intent is handed over with start id 1.
            service.get().onStartCommand(started, 0, 1);
        }
        // Runs whatever the service posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    /** Runs the main looper until the condition holds (10 s at most). */
    public static void until(BooleanSupplier condition) throws InterruptedException {
        // 400 rounds, each of 50 ms of looper time and a 25 ms sleep: 10 s of real sleep at most,
        // and 20 s of looper time.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(25);
        }
        assertTrue("condition reached", condition.getAsBoolean());
    }
}
