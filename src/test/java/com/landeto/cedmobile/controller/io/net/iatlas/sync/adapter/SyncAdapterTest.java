/*
 * Runs a full book sync against the BooksTestSupport test server and checks what BookDAO stored.
 * After signing in as student1, the test requests a sync, runs it, and waits until three books are
 * in the database. It then checks the titles of the first two books in fetch order and the asset
 * count of the first book.
 */
package com.landeto.cedmobile.controller.io.net.iatlas.sync.adapter;

import static org.junit.Assert.assertEquals;

import com.landeto.cedmobile.BooksTestSupport;
import com.landeto.cedmobile.app.App;
import com.landeto.cedmobile.model.dao.book.BookDAO;
import com.landeto.cedmobile.model.mob.CEPBookVO;

import java.util.List;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SyncAdapterTest {

    /**
     * Stops the shared test server once, after every test in the class has run.
     */
    @AfterClass
    public static void stopServer() {
        BooksTestSupport.stop();
    }

    @Test
    public void syncStoresTheUsersBooksFromTheServer() throws Exception {
        BooksTestSupport.signIn("student1", "student1pass");
        SyncUtils.Book.syncNow();
        // The sync is requested first and then run through BooksTestSupport. The wait polls until
        // three books are stored rather than assuming they are in place when the call returns.
        BooksTestSupport.performRequestedSync();
        BooksTestSupport.until(() -> BookDAO.fetchAllBooks(App.getContext()).size() == 3);

        List<CEPBookVO> books = BookDAO.fetchAllBooks(App.getContext());
        assertEquals("Earth Science", books.get(0).getiAtlasBook().getBookTitle());
        assertEquals(3, books.get(0).getCepAssets().size());
        assertEquals("Water Planet", books.get(1).getiAtlasBook().getBookTitle());
    }
}
