/*
 * Stores books in SQLite through static methods, passes each book's assets to AssetDAO and tells
 * registered observers about changes. addOrUpdateBook looks up a row by book ID and edition type,
 * then inserts or updates it together with its assets; the fetch methods rebuild BookVO objects
 * from cursor rows, and most of them attach the book's assets. Deleting a book removes its assets
 * first, then the book row. The public data methods are synchronized on the class, and one lazily
 * created observer set is shared by every caller.
 */
package com.landeto.cedmobile.model.dao.book;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.landeto.cedmobile.model.dao.DatabaseHelper;
import com.landeto.cedmobile.model.dao.asset.AssetDAO;
import com.landeto.cedmobile.model.mob.CEPAssetVO;
import com.landeto.cedmobile.model.mob.CEPBookVO;
import com.landeto.iatlasretro.service.ServiceConstants;
import com.landeto.mobileiatlasvos.service.iatlas.AssetVO;
import com.landeto.mobileiatlasvos.service.iatlas.BookVO;

import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

public class BookDAO {

	/**
	 * Group code that isParentAsset and isChildAsset use to tell chapter assets from the assets
	 * that own them.
	 */
	private static final String COMMON_CHAPTER = "E";
	private static final String TARGET_STUDENTS = "STUDENTS";
	public static final String LOG_TAG = "BookDAO";
	/**
	 * Created on first use by getObservers; as a HashSet it keeps a second add of the same
	 * observer as one entry, and its iteration order is unspecified.
	 */
	private static Set<BookDaoObserver> observers;
	
	/**
	 * Callbacks run on the caller's thread while the class lock is held, after the database change
	 * has been made.
	 */
	public interface BookDaoObserver {
		
		void bookUpdated(CEPBookVO bookVO);
		void bookDeleted(CEPBookVO bookVO);
		
	}
	
	private static Set<BookDaoObserver> getObservers() {
		if (observers == null) {
			observers = new HashSet<BookDaoObserver>();
		}
		return observers;
	}
	
	public static void addObserver(BookDaoObserver observer) {
		getObservers().add(observer);
	}
	
	public static void removeObserver(BookDaoObserver observer) {
		getObservers().remove(observer);
	}
	
	/**
	 * Same as the three-argument form with broadcastAction set to true.
	 */
	public static synchronized void addOrUpdateBook(BookVO book, Context context) {
		addOrUpdateBook(book, context, true);
	}
	
	public static synchronized void addOrUpdateBook(BookVO book, Context context, boolean broadcastAction) {
		// A cursor with no rows means no stored book has this ID and edition type, so the book is
		// inserted; otherwise every matching row is updated.
		Cursor cursor = selectBook(book.getBookID(), book.getBookEditionType(), context);
		if (cursor.getCount() == 0) {
			insertBook(book, context);
		} else {
			updateBook(book, context);
		}
		cursor.close();
		if (broadcastAction) {
			for (BookDaoObserver observer : getObservers()) {
				// Each observer gets its own new CEPBookVO wrapper built from the incoming BookVO,
				// not a copy read back from the database.
				observer.bookUpdated(new CEPBookVO(book));
			}
		}		
	}
	
	/**
	 * Returns null when no row matches and only the first row when several do; the result has no
	 * assets, because bookFromCursor reads only the books columns.
	 */
	public static synchronized BookVO fetchBook(String bookId, String editionType, Context context) {
		Cursor cursor = selectBook(bookId, editionType, context);
		BookVO book = null;
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			book = bookFromCursor(cursor);
		}
		cursor.close();
		return book;
	}
	
	/**
	 * Returns every stored edition of one book ID, ordered by sequence, or an empty Vector if
	 * there are none. Assets are fetched by book ID alone, so all editions of that ID get the same
	 * asset list.
	 */
	public static synchronized Vector<CEPBookVO> fetchBooksForId(String bookId, Context context) {
		StringBuilder select = new StringBuilder();
		select.append("SELECT * FROM ")
			.append(TableBook.TABLE_NAME)
			.append(" WHERE ")
			.append(TableBook.Columns.bookId).append(" = ? ")
			.append(" ORDER BY ")
			.append(TableBook.Columns.sequence);
		String[] selectionArgs = {bookId};
		Cursor cursor = DatabaseHelper.getDb(context).rawQuery(select.toString(), selectionArgs);
		Vector<CEPBookVO> books = new Vector<CEPBookVO>();
		while(cursor.moveToNext()) {
			BookVO bookVO = bookFromCursor(cursor);
			CEPBookVO cepBook = new CEPBookVO(bookVO);
			cepBook.setCepAssets(AssetDAO.fetchAssetsForBookId(bookVO.getBookID(), context));
			books.add(cepBook);
		}
		cursor.close();
		return books;
	}
	
	public static synchronized Vector<CEPBookVO> fetchAllBooks(Context context) {
		StringBuilder select = new StringBuilder();
		// Rows whose contentArea is 'EM4' are left out, and so are rows with a NULL contentArea,
		// because NULL != 'EM4' is not true in SQL.
		select.append("SELECT * FROM ")
			.append(TableBook.TABLE_NAME)
			.append(" WHERE ").append(TableBook.Columns.contentArea)
			.append("!='EM4'")
			.append(" ORDER BY ")
			.append(TableBook.Columns.sequence);
		Cursor cursor = DatabaseHelper.getDb(context).rawQuery(select.toString(), null);
		Vector<CEPBookVO> books = new Vector<CEPBookVO>();
		while(cursor.moveToNext()) {
			BookVO bookVO = bookFromCursor(cursor);
			CEPBookVO cepBook = new CEPBookVO(bookVO);
			cepBook.setCepAssets(AssetDAO.fetchAssetsForBookId(bookVO.getBookID(), context));
			books.add(cepBook);
		}
		cursor.close();
		return books;
	}
	
	public static synchronized void deleteBook(CEPBookVO book, Context context) {
		deleteBook(book, context, true);
	}
	
	/**
	 * Asset deletion runs with broadcasting off, and the row is matched through getiAtlasBook, so
	 * the wrapped BookVO must carry the ID and edition type that were stored.
	 */
	public static synchronized void deleteBook(CEPBookVO book, Context context, boolean broadcastAction) {
		AssetDAO.deleteAssets(book.getCepAssets(), context, false);
		StringBuilder where = new StringBuilder();
		where.append(TableBook.Columns.bookId)
			.append(" = ?")
			.append(" AND ")
			.append(TableBook.Columns.editionType)
			.append(" = ?");
		DatabaseHelper.getDb(context).delete(TableBook.TABLE_NAME, where.toString(), new String[] {book.getiAtlasBook().getBookID(), book.getiAtlasBook().getBookEditionType()});
		if (broadcastAction) {
			for (BookDaoObserver observer : getObservers()) {
				observer.bookDeleted(book);
			}
		}
	}
	
	public static synchronized void deleteAllBooks(Context context) {
		deleteAllBooks(context, true);
	}
	
	/**
	 * Works from fetchAllBooks, so books with contentArea 'EM4' or NULL are neither listed nor
	 * deleted; when broadcastAction is true, observers hear of each book one at a time.
	 */
	public static synchronized void deleteAllBooks(Context context, boolean broadcastAction) {
		Vector<CEPBookVO> books = fetchAllBooks(context);
		for (CEPBookVO book : books) {
			deleteBook(book, context, broadcastAction);
		}
	}
	
	/**
	 * Columns are looked up by name, and sequence is read as an int even though its column has
	 * NUMERIC affinity.
	 */
	private static BookVO bookFromCursor(Cursor cursor) {
		BookVO book = new BookVO();
		book.setBookID(cursor.getString(cursor.getColumnIndex(TableBook.Columns.bookId)));
		book.setBookContentArea(cursor.getString(cursor.getColumnIndex(TableBook.Columns.contentArea)));
		book.setBookEditionType(cursor.getString(cursor.getColumnIndex(TableBook.Columns.editionType)));
		book.setBookLibraryID(cursor.getString(cursor.getColumnIndex(TableBook.Columns.libraryID)));
		book.setBookLibraryURL(cursor.getString(cursor.getColumnIndex(TableBook.Columns.libraryURL)));
		book.setBookSchoolGrade(cursor.getString(cursor.getColumnIndex(TableBook.Columns.schoolGrade)));
		book.setBookSequence(cursor.getInt(cursor.getColumnIndex(TableBook.Columns.sequence)));
		book.setBookThumbnailURL(cursor.getString(cursor.getColumnIndex(TableBook.Columns.thumbnailURL)));
		book.setBookTitle(cursor.getString(cursor.getColumnIndex(TableBook.Columns.title)));
		book.setBookURL(cursor.getString(cursor.getColumnIndex(TableBook.Columns.url)));
		return book;
	}
	
	/**
	 * With a null asset list the stored assets stay as they are and only the book row is
	 * rewritten. Otherwise each incoming asset reuses its stored CEPAssetVO, so locally kept
	 * fields survive while the service data is replaced, and new assets get an empty parent ID.
	 * Unlike insertBook, no parent links are worked out here.
	 */
	private static void updateBook(BookVO book, Context context) {
		Vector<CEPAssetVO> cepAssets = new Vector<CEPAssetVO>();
		if(book.getBookAssets() != null) {
			for (AssetVO asset : book.getBookAssets()) {
				CEPAssetVO cepAsset;
				CEPAssetVO existingCEPAsset = AssetDAO.fetchAssetForBook(asset.getAssetID(), book.getBookID(), context);
				if (existingCEPAsset != null) {
					cepAsset = new CEPAssetVO(existingCEPAsset);
					cepAsset.setiAtlasAsset(asset);
				} else {
					cepAsset = new CEPAssetVO(asset, book.getBookID(), "");
				}
				cepAssets.add(cepAsset);
			}
			AssetDAO.addOrUpdateAssets(cepAssets, context, false);
			// Delete any old assets that are not in the updated list
			for (CEPAssetVO cepAsset : AssetDAO.fetchAssetsForBookId(book.getBookID(), context)) {
				// Stored assets missing from the new list are deleted; which assets count as
				// present depends on CEPAssetVO equality, and an empty incoming list deletes every
				// stored asset of the book.
				if (!cepAssets.contains(cepAsset)) {
					AssetDAO.deleteAsset(cepAsset, context, false);
				}
			}
		}
		ContentValues values = bookToContentValues(book);
		StringBuilder where = new StringBuilder();
		where.append(TableBook.Columns.bookId)
			.append(" = ?")
			.append(" AND ")
			.append(TableBook.Columns.editionType)
			.append(" = ?");
		DatabaseHelper.getDb(context).update(TableBook.TABLE_NAME, values, where.toString(), new String[] {book.getBookID(), book.getBookEditionType()});
	}
	
	/**
	 * The book row is inserted before its assets, and the assets are stored without notifying
	 * observers.
	 */
	private static synchronized void insertBook(BookVO book, Context context) {	
		ContentValues values = bookToContentValues(book);
		DatabaseHelper.getDb(context).insert(TableBook.TABLE_NAME, null, values);
		if(book.getBookAssets() != null) {
		    /*
		     * Need to check if any of the assets are part of a book
		     */
		    Vector<CEPAssetVO> cepAssets = new Vector<CEPAssetVO>();
		    // Starts empty, so chapters that come before any parent asset in the list get no
		    // parent.
		    String parentAssetId = "";
		    for (AssetVO asset : book.getBookAssets()){
                // parentAssetId carries over from one asset to the next, so the list order decides
                // the links. Example: P (group X, STUDENTS), C1 and C2 (group E, STUDENTS), then Q
                // (group X, other audience) are stored with parents "", P, P and "": Q is neither
                // parent nor child, so the value is reset.
                if (isParentAsset(asset)) {
                    // It's a parent asset.
                    parentAssetId = asset.getAssetID();
                } else if (isChildAsset(asset)) {
                    Log.d(LOG_TAG, "It's a chapter of a book.");
                    // It's an asset that needs to be associated with a parent asset.
                } else {
                    // It has no parent, nor children.
                    parentAssetId = "";
                }
                // A parent asset has just set parentAssetId to its own ID, and this test stores it
                // with an empty parent rather than as its own parent.
                if (parentAssetId.equals(asset.getAssetID())) {
                    cepAssets.add(new CEPAssetVO(asset, book.getBookID(), ""));
                } else {
                    cepAssets.add(new CEPAssetVO(asset, book.getBookID(), parentAssetId));
                }
            }
			AssetDAO.addOrUpdateAssets(cepAssets, context, false);
		}
	}
	
	/**
	 * True when the group code is not "E" (or is null) and the audience is STUDENTS; together with
	 * isChildAsset this means an asset is never both, and assets for any other audience are
	 * neither.
	 */
	private static Boolean isParentAsset(AssetVO assetVO){
        return ((assetVO.getAssetGroupCode() == null || !assetVO.getAssetGroupCode().equals(COMMON_CHAPTER))
                ) && (assetVO.getAssetTargetAudience() != null && assetVO.getAssetTargetAudience().equals(TARGET_STUDENTS));
    }
	
	/**
	 * True only for group code "E" with audience STUDENTS, the chapters that insertBook links to
	 * the last parent seen.
	 */
	private static Boolean isChildAsset(AssetVO assetVO){
        return (assetVO.getAssetGroupCode() != null
                && assetVO.getAssetTargetAudience() != null
                && (assetVO.getAssetGroupCode().equals(COMMON_CHAPTER))
                && !assetVO.getAssetGroupCode().isEmpty()
                && assetVO.getAssetTargetAudience().equals(TARGET_STUDENTS));
    }
	
	/**
	 * True for a MOB_BOOK asset in group "E"; getAssetType is dereferenced without a null check,
	 * so a null type throws NullPointerException.
	 */
	private static boolean isMobileEbook(AssetVO asset) {
		String groupCode = asset.getAssetGroupCode();
		return (asset.getAssetType().equals(ServiceConstants.AssetType.MOB_BOOK.name()) && (groupCode != null && groupCode.equals("E")));
	}
	
	/**
	 * Maps every books column but not the assets, and insert and update both use it, so an update
	 * overwrites each column, null values included.
	 */
	private static ContentValues bookToContentValues(BookVO book) {
		ContentValues values = new ContentValues();
		values.put(TableBook.Columns.bookId, book.getBookID());
		values.put(TableBook.Columns.contentArea, book.getBookContentArea());
		values.put(TableBook.Columns.editionType, book.getBookEditionType());
		values.put(TableBook.Columns.libraryID, book.getBookLibraryID());
		values.put(TableBook.Columns.libraryURL, book.getBookLibraryURL());
		values.put(TableBook.Columns.schoolGrade, book.getBookSchoolGrade());
		values.put(TableBook.Columns.sequence, book.getBookSequence());
		values.put(TableBook.Columns.thumbnailURL, book.getBookThumbnailURL());
		values.put(TableBook.Columns.title, book.getBookTitle());
		values.put(TableBook.Columns.url, book.getBookURL());	
		return values;
	}
	
	/**
	 * Binds ID and edition type as parameters instead of writing them into the SQL; the caller
	 * owns the cursor and has to close it.
	 */
	private static Cursor selectBook(String bookId, String editionType, Context context) {
		StringBuilder select = new StringBuilder();
		select.append("SELECT * FROM ")
			.append(TableBook.TABLE_NAME)
			.append(" WHERE ")
			.append(TableBook.Columns.bookId)
			.append(" = ? AND ")
			.append(TableBook.Columns.editionType)
			.append(" = ?");
		String[] selectionArgs = new String[] {bookId, editionType};		
		return DatabaseHelper.getDb(context).rawQuery(select.toString(), selectionArgs); 
	}
	
}
