package com.landeto.cedmobile.view.activity.hurix;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.brarolix.android.connected.receivers.PageInfoReceiver;
import com.hurix.kitaboo.bookplayer.factory.BookFactory;
import com.landeto.cedmobile.StandIns;
import com.landeto.cedmobile.app.AppConfig;
import com.landeto.cedmobile.model.dao.asset.AssetDAO;
import com.landeto.cedmobile.model.dao.asset.AssetUserDAO;
import com.landeto.cedmobile.model.dao.book.BookDAO;
import com.landeto.cedmobile.model.mob.CEPAssetVO;
import com.landeto.mobileiatlasvos.service.iatlas.AssetVO;
import com.landeto.mobileiatlasvos.service.iatlas.BookVO;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.keystore.AndroidKeyStoreStandIn;
import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class EBookReaderActivityTest {
    private static StubServer server;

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
        BookVO book = new BookVO();
        book.setBookID("b1");
        book.setProductID("k1");
        book.setBookEditionType("SE");
        book.setBookContentArea("SCI");
        BookDAO.addOrUpdateBook(book, app);
        AssetDAO.addOrUpdateAsset(new CEPAssetVO(asset, "b1", null), app);
        StandIns.signIn(server, "student1", "student1pass");
        AppConfig.setLastUser("student1");

        BookFactory.LaunchBook(app, book, EBookReaderActivity.class);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(EBookReaderActivity.class.getName(), started.getComponent().getClassName());
        Robolectric.buildActivity(EBookReaderActivity.class, started).create();

        app.sendBroadcast(new Intent(PageInfoReceiver.ACTION_LAST_PAGE).putExtra("AssetID", "k1").putExtra("PageNumber", 12));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("12", new AssetUserDAO(app).getLastAccessedPageByUserAndAssetId("k1", AppConfig.getLastUser()));
    }
}
