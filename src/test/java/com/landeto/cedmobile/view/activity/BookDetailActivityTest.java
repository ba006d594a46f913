package com.landeto.cedmobile.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListView;

import androidx.appcompat.app.AlertDialog;

import com.landeto.cedmobile.R;
import com.landeto.cedmobile.app.AppConfig;
import com.landeto.cedmobile.controller.io.net.iatlas.sync.Environment;
import com.landeto.cedmobile.controller.io.net.iatlas.sync.accounts.AccountUtil;
import com.landeto.cedmobile.controller.io.net.iatlas.sync.adapter.SyncAdapter;
import com.landeto.cedmobile.controller.io.net.iatlas.sync.iAtlasRestAdapter;
import com.landeto.cedmobile.controller.util.auth.AuthUtil;
import com.landeto.cedmobile.controller.util.auth.AuthenticationCallbacks;
import com.landeto.cedmobile.model.dao.asset.AssetUserDAO;
import com.landeto.cedmobile.model.EPubReader.SectionHeaderTitle;
import com.landeto.cedmobile.model.mob.AssetDetailWrapper;
import com.landeto.cedmobile.model.mob.BookDetailVO;
import com.landeto.cedmobile.model.mob.Bookbag;
import com.landeto.cedmobile.model.mob.CEPBookVO;
import com.landeto.downloaderlibrary.services.DownloadService;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import stubs.keystore.AndroidKeyStoreStandIn;
import stubs.server.StubServer;

/** A course's detail screen against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class BookDetailActivityTest {

    private static StubServer server;

    private final Application app = RuntimeEnvironment.getApplication();
    private ExpandableListView list;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StubServer.start(new File("stubs/server/data"));
        System.setProperty(Environment.SCHEME_PROPERTY, "http");
        System.setProperty(Environment.HOST_PROPERTY, server.baseUrl().substring("http://".length()));
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    @Before
    public void signInAndSync() throws Exception {
        AndroidKeyStoreStandIn.install();
        iAtlasRestAdapter.destroy();
        // The session the sign-in screen would open (POST /session), handed to the app's OAuth consumer.
        java.net.HttpURLConnection post = (java.net.HttpURLConnection) new java.net.URL(server.baseUrl() + "/session").openConnection();
        post.setRequestMethod("POST");
        post.setRequestProperty("mgh-username", "student1");
        post.setRequestProperty("mgh-password", "student1pass");
        post.setDoOutput(true);
        post.getOutputStream().close();
        String[] reply = new String(post.getInputStream().readAllBytes(), StandardCharsets.UTF_8).split("&");
        AppConfig.setLastUser("student1");
        iAtlasRestAdapter.getOAuthConsumer().setTokenWithSecret(reply[0].split("=")[1],
                java.net.URLDecoder.decode(reply[1].split("=")[1], "UTF-8"));
        new SyncAdapter(app, true).onPerformSync(null, new Bundle(), null, null, new SyncResult());
        await(() -> { Bookbag.getBooks(app); return Bookbag.getBooks("B100", app) != null; });
    }

    @Test
    public void listsTheCoursesChapters() {
        open();
        assertEquals(R.string.header_books, ((SectionHeaderTitle) list.getExpandableListAdapter().getGroup(0)).getHeaderTitle());
        assertEquals(3, list.getExpandableListAdapter().getChildrenCount(1));
        assertEquals("Rocks", chapter(0).asset.getiAtlasAsset().getAssetName());
        assertEquals("Lab Guide", chapter(2).asset.getiAtlasAsset().getAssetName());
    }

    // ---------------------------------------------------------------- the host's part

    private void open() {
        CEPBookVO book = Bookbag.getBooks("B100", app).get(0);
        Intent intent = new Intent(app, BookDetailActivity.class).putExtra("ARG_BOOK", book);
        BookDetailActivity activity = Robolectric.buildActivity(BookDetailActivity.class, intent).setup().get();
        idle();
        list = activity.findViewById(R.id.book_asset_list);
        idle();
    }

    private AssetDetailWrapper chapter(int index) {
        return ((BookDetailVO) list.getExpandableListAdapter().getGroup(1)).getChapterAssets().get(index);
    }

    private static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) return;
            sleep();
        }
        throw new AssertionError("timed out");
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void sleep() {
        try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
    }
}
