/*
 * Tests the e-book reader activity's broadcast wiring. The reader is opened through
 * BookFactory.LaunchBook, then the tests send the broadcasts its receivers handle. A last-page
 * broadcast is checked through the per-user asset row, note posts and reads through the reply
 * broadcast, and closing through the receivers still registered. The server and
 * AndroidKeyStoreStandIn are set up once for the class, while openBook() signs in and creates a
 * fresh reader controller on each call.
 */
package com.landeto.cedmobile.view.activity.hurix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.brarolix.android.connected.receivers.BinaryDataReceiver;
import com.brarolix.android.connected.receivers.PageInfoReceiver;
import com.hurix.kitaboo.bookplayer.ugc.services.BinaryUGCDataReciever;
import com.hurix.kitaboo.bookplayer.factory.BookFactory;
import com.landeto.cedmobile.StandIns;
import com.landeto.cedmobile.app.AppConfig;
import com.landeto.cedmobile.model.dao.asset.AssetDAO;
import com.landeto.cedmobile.model.dao.asset.AssetUserDAO;
import com.landeto.cedmobile.model.dao.book.BookDAO;
import com.landeto.cedmobile.model.mob.CEPAssetVO;
import com.landeto.mobileiatlasvos.service.iatlas.AssetVO;
import com.landeto.mobileiatlasvos.service.iatlas.BookVO;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.keystore.AndroidKeyStoreStandIn;
import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class EBookReaderActivityTest {
    private static StubServer server;
    /**
     * Shared so the close test can destroy the controller openBook() created; each call to
     * openBook replaces it.
     */
    private static ActivityController<EBookReaderActivity> reader;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StandIns.startOwn();
        AndroidKeyStoreStandIn.install();
    }

    @AfterClass
    public static void stopServer() {
        StandIns.stop(server);
    }

    /** The partner reader starts with the book, and the page it reports becomes the book's last page. */
    @Test
    public void theReaderStartsWithTheBookAndKeepsItsLastPage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AssetVO asset = new AssetVO();
        asset.setAssetID("k1");
        // Only this test stores book b1 and asset k1 locally; the page broadcast names k1, and the
        // page is read back for k1 and the last user.
        BookDAO.addOrUpdateBook(book(), app);
        AssetDAO.addOrUpdateAsset(new CEPAssetVO(asset, "b1", null), app);
        openBook();

        app.sendBroadcast(new Intent(PageInfoReceiver.ACTION_LAST_PAGE).putExtra("AssetID", "k1").putExtra("PageNumber", 12));
        shadowOf(Looper.getMainLooper()).idle();
        // The page is sent as the int 12 and read back as the string "12".
        assertEquals("12", new AssetUserDAO(app).getLastAccessedPageByUserAndAssetId("k1", AppConfig.getLastUser()));
    }

    /** A note the reader posts goes to the binary store, and the store's reply reaches the reader's reply receiver. */
    @Test
    public void aPostedNoteIsStoredAndTheReplyReachesTheReader() throws Exception {
        Application app = openBook();

        // BINARY_DATA is JSON text; the reply must carry it back unchanged under data, with
        // success true.
        app.sendBroadcast(new Intent(BinaryDataReceiver.ACTION_BINARY_POST).putExtra("BINARY_ID", "note1").putExtra("BINARY_DATA", "{\"note\":\"granite\"}"));
        Intent reply = awaitReply(app);
        assertEquals(BinaryUGCDataReciever.class.getName(), reply.getComponent().getClassName());
        JSONObject response = new JSONObject(reply.getStringExtra("ResponseData"));
        assertTrue(response.getBoolean("success"));
        assertEquals("{\"note\":\"granite\"}", response.getString("data"));
    }

    /** Asking for a note the store does not hold still sends the reader a reply, marked unsuccessful. */
    @Test
    public void aNoteNotInTheStoreStillGetsAReply() throws Exception {
        Application app = openBook();

        app.sendBroadcast(new Intent(BinaryDataReceiver.ACTION_BINARY_GET).putExtra("BINARY_ID", "note2"));
        Intent reply = awaitReply(app);
        assertEquals("note2", reply.getStringExtra("ResponseID"));
        // note2 was never posted, so the reply is marked unsuccessful but still names the
        // requested ID.
        assertFalse(new JSONObject(reply.getStringExtra("ResponseData")).getBoolean("success"));
    }

    /** Closing the reader unregisters the receivers it registered when it opened. */
    @Test
    public void theClosedReaderNoLongerReceivesPagesOrNotes() throws Exception {
        Application app = openBook();
        // The controller was only created, so destroy() runs the remaining teardown, after which
        // neither receiver may be registered.
        reader.destroy();

        assertTrue(shadowOf(app).getReceiversForIntent(new Intent(PageInfoReceiver.ACTION_LAST_PAGE)).isEmpty());
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent(BinaryDataReceiver.ACTION_BINARY_GET)).isEmpty());
    }

    /** The reply the binary store's receiver sends the reader, once it has gone out. */
    private static Intent awaitReply(Application app) throws InterruptedException {
        Intent reply = null;
        // Polls up to 400 times, 25 ms apart (about 10 s), idling the main looper each time and
        // keeping the last response broadcast found. On timeout it returns null, so the caller's
        // next call on the result throws.
        for (int i = 0; i < 400 && reply == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
            for (Intent sent : shadowOf(app).getBroadcastIntents()) {
                reply = BinaryDataReceiver.ACTION_RESPONSE.equals(sent.getAction()) ? sent : reply;
            }
        }
        return reply;
    }

    private static BookVO book() {
        BookVO book = new BookVO();
        book.setBookID("b1");
        book.setProductID("k1");
        book.setBookEditionType("SE");
        book.setBookContentArea("SCI");
        return book;
    }

    private static Application openBook() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StandIns.signIn(server, "student1", "student1pass");
        // Set explicitly because the page test reads the stored page by AppConfig.getLastUser().
        AppConfig.setLastUser("student1");

        // LaunchBook only starts the activity; the test takes the started intent, checks its
        // target and builds the reader from it with create() alone.
        BookFactory.LaunchBook(app, book(), EBookReaderActivity.class);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(EBookReaderActivity.class.getName(), started.getComponent().getClassName());
        reader = Robolectric.buildActivity(EBookReaderActivity.class, started).create();
        return app;
    }
}
