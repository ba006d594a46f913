/*
 * Tests BookDAO's storage rules. Books are keyed by id and edition: saving the same pair again
 * updates the stored book, while another edition is kept as a separate book. A book in content
 * area EM4 is not returned by fetchAllBooks. Group E assets take as parent the group A asset
 * before them, and saving a book again with fewer assets removes the one that was dropped. The
 * last test writes a version 3 database by hand and checks that the first fetch upgrades it and
 * keeps its book and asset.
 */
package com.landeto.cedmobile.model.dao.book;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.landeto.cedmobile.BooksTestSupport;
import com.landeto.cedmobile.app.App;
import com.landeto.cedmobile.model.mob.CEPAssetVO;
import com.landeto.cedmobile.model.mob.CEPBookVO;
import com.landeto.mobileiatlasvos.service.iatlas.AssetVO;
import com.landeto.mobileiatlasvos.service.iatlas.BookVO;

import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BookDAOTest {

    private Context context;

    @Before
    public void setUp() {
        // Runs before each test; the exact counts asserted below assume that no books from an
        // earlier test remain.
        BooksTestSupport.resetStatics();
        context = App.getContext();
    }

    /**
     * Builds a MOB_BOOK asset for students. groupCode and sequence decide the parent links checked
     * below.
     */
    private static AssetVO asset(String id, String groupCode, int sequence) {
        AssetVO asset = new AssetVO();
        asset.setAssetID(id);
        asset.setAssetSequence(sequence);
        asset.setAssetType("MOB_BOOK");
        asset.setAssetGroupCode(groupCode);
        asset.setAssetTargetAudience("STUDENTS");
        return asset;
    }

    /**
     * Builds a book with sequence 1 and the given assets. The id, edition and content area are
     * what the storage rules depend on.
     */
    private static BookVO book(String id, String edition, String contentArea, AssetVO... assets) {
        BookVO book = new BookVO();
        book.setBookID(id);
        book.setBookTitle("Book " + id);
        book.setBookEditionType(edition);
        book.setBookContentArea(contentArea);
        book.setBookSequence(1);
        book.setBookAssets(new Vector<AssetVO>(Arrays.asList(assets)));
        return book;
    }

    @Test
    public void booksAreKeptByIdAndEditionAndEm4IsHidden() {
        BookDAO.addOrUpdateBook(book("B1", "STUDENT", "CONNECTED"), context, false);
        BookVO renamed = book("B1", "STUDENT", "CONNECTED");
        renamed.setBookTitle("Renamed");
        BookDAO.addOrUpdateBook(renamed, context, false);
        BookDAO.addOrUpdateBook(book("B1", "TEACHER", "CONNECTED"), context, false);
        BookDAO.addOrUpdateBook(book("B2", "STUDENT", "EM4"), context, false);

        List<CEPBookVO> books = BookDAO.fetchAllBooks(context);
        // Four saves give two books. The second B1 STUDENT save updates the first, whose title
        // becomes Renamed. B1 TEACHER is a separate book, and B2 in EM4 is not listed.
        assertEquals(2, books.size());
        assertEquals("Renamed", BookDAO.fetchBook("B1", "STUDENT", context).getBookTitle());
    }

    @Test
    public void chaptersBelongToTheParentBeforeThemAndDroppedAssetsGo() {
        // By sequence, P1 in group A comes first, followed by C1 and C2 in group E.
        BookDAO.addOrUpdateBook(book("B1", "STUDENT", "CONNECTED",
                asset("P1", "A", 1), asset("C1", "E", 2), asset("C2", "E", 3)), context, false);
        List<CEPAssetVO> assets = BookDAO.fetchAllBooks(context).get(0).getCepAssets();
        // A top-level asset has an empty-string parent, not null, and both group E chapters point
        // to P1.
        assertEquals("", assets.get(0).getParentAsset());
        assertEquals("P1", assets.get(1).getParentAsset());
        assertEquals("P1", assets.get(2).getParentAsset());

        // The same book is saved again without C2, and the stored asset list shrinks to two
        // instead of keeping the old asset.
        BookDAO.addOrUpdateBook(book("B1", "STUDENT", "CONNECTED", asset("P1", "A", 1), asset("C1", "E", 2)), context, false);
        assertEquals(2, BookDAO.fetchAllBooks(context).get(0).getCepAssets().size());
    }

    /** A database kept from version 3 of the app is upgraded on first use, and its books stay. */
    @Test
    public void aVersion3DatabaseIsUpgradedWithItsBooks() {
        // The database name and these table layouts are what version 3 left behind, as the javadoc
        // says. The DAO must open this same file for the book to be found.
        SQLiteDatabase old = context.openOrCreateDatabase("ConnectEDPhone", Context.MODE_PRIVATE, null);
        old.execSQL("CREATE TABLE books (id INTEGER PRIMARY KEY, bookID TEXT, contentArea NUMERIC, editionType TEXT, libraryID TEXT,"
                + " libraryURL TEXT, schoolGrade TEXT, sequence NUMERIC, thumbnailURL TEXT, title TEXT, URL TEXT)");
        old.execSQL("CREATE TABLE Assets (id INTEGER PRIMARY KEY, assetID TEXT, sequence NUMERIC, category TEXT, fileExt TEXT,"
                + " fileSize NUMERIC, groupCode TEXT, launchParam TEXT, linkType TEXT, mediaHash TEXT, mediaURL TEXT, name TEXT,"
                + " publishedDate TEXT, teachingLevel TEXT, teachingPurpose TEXT, thumbnailURL TEXT, targetAudience TEXT, type TEXT,"
                + " URL TEXT, lastAccessedPage TEXT, bookId TEXT)");
        // One book and one group E asset, linked by bookId, with most columns left null.
        old.execSQL("INSERT INTO books (bookID, contentArea, editionType, sequence, title) VALUES ('B1', 'CONNECTED', 'STUDENT', 1, 'Book B1')");
        old.execSQL("INSERT INTO Assets (assetID, sequence, groupCode, type, targetAudience, bookId) VALUES ('C1', 1, 'E', 'MOB_BOOK', 'STUDENTS', 'B1')");
        // The stored version of 3 is what marks the file as old, so opening it at a newer version
        // runs the upgrade.
        old.setVersion(3);
        // Closed so that the DAO opens the file itself.
        old.close();

        // The first DAO call opens and upgrades the file, and the book and its asset must survive
        // the upgrade.
        List<CEPBookVO> books = BookDAO.fetchAllBooks(context);
        assertEquals(1, books.size());
        assertEquals("C1", books.get(0).getCepAssets().get(0).getiAtlasAsset().getAssetID());
    }
}
