package com.landeto.ePubReader.android.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.firebase.client.Firebase;
import com.landeto.ePubReader.android.events.FirebaseAuthEvent;
import com.landeto.ePubReader.android.events.ShowWhereILeftEvent;
import com.landeto.ePubReader.android.launcher.SdkLauncherActivity;
import com.landeto.ePubReader.android.models.Book;
import com.landeto.ePubReader.android.models.FirebaseConfig;
import com.landeto.ePubReader.android.utils.BusProvider;
import com.landeto.ePubReader.android.viewRenderer.utils.LastReadLocationMgr;
import com.squareup.otto.Subscribe;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The reader signs in to the realtime database when it starts, and keeps the last read location there. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ReaderFirebaseTest {

    /**
     * Events are kept in the order the bus delivers them, and each test checks the first one.
     */
    private final List<Object> events = new ArrayList<>();
    private final Object subscriber = new Object() {
        @Subscribe public void onAuth(FirebaseAuthEvent event) { events.add(event); }
        @Subscribe public void onLastLocation(ShowWhereILeftEvent event) { events.add(event); }
    };
    private Book book;

    @Before
    public void setUp() throws Exception {
        book = LocalFirebaseServer.openBook(RuntimeEnvironment.getApplication());
        BusProvider.register(subscriber);
    }

    @After
    public void tearDown() {
        // Unregistered here so that events from later tests don't land in this test's list.
        BusProvider.unregister(subscriber);
        // Drops the singleton so that the next test's getInstance starts without this test's
        // location.
        LastReadLocationMgr.destroy();
    }

    @Test
    public void readerStartSignsInWithTheBookToken() throws Exception {
        // Starts the launcher with the intent most recently started on the application, which is
        // the one setUp caused.
        Robolectric.buildActivity(SdkLauncherActivity.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        LocalFirebaseServer.await(() -> !events.isEmpty());

        assertNull(((FirebaseAuthEvent) events.get(0)).getFirebaseError());
        // The uid carried in the book's token is what the database now reports as signed in.
        assertEquals("user:u1", new Firebase(book.getFirebaseContext().getUrl()).getAuth().getAuth().get("uid"));
    }

    @Test
    public void tokenSignedWithAnotherSecretIsRefused() throws Exception {
        // A token signed with a secret that differs from the server's must come back with an
        // error, not a null one.
        FirebaseConfig.secret = "another-secret";
        new AuthenticateFirebaseTask().execute();
        LocalFirebaseServer.await(() -> !events.isEmpty());

        assertNotNull(((FirebaseAuthEvent) events.get(0)).getFirebaseError());
    }

    @Test
    public void lastReadLocationIsKeptAndOfferedBack() throws Exception {
        LastReadLocationMgr.getInstance().setLastLocation("epubcfi(/6/4!/4/2:0)");
        String statePath = LocalFirebaseServer.path(book.getFirebaseContext().getStateUrlString());
        // The database holds the location as a JSON string, so the raw value includes the quotes.
        LocalFirebaseServer.await(() -> LocalFirebaseServer.get(statePath).equals("\"epubcfi(/6/4!/4/2:0)\""));
        assertEquals("epubcfi(/6/4!/4/2:0)", LastReadLocationMgr.getInstance().getLastLocationLocal());

        // With the instance dropped, the new one has nothing in memory and must read the location
        // back from the cloud.
        LastReadLocationMgr.destroy();
        LastReadLocationMgr.getInstance().checkCloudForLocationUpdates();
        // Fifty rounds of 20 ms give about one second of real time for the database callbacks on
        // other threads, while the main looper is drained between rounds.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Advances the looper clock by three seconds so that delayed posts run, then runs whatever
        // those posts queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("epubcfi(/6/4!/4/2:0)", ((ShowWhereILeftEvent) events.get(0)).getCfiString());
    }
}
