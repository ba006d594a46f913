/*
 * Stores CEPAssetVO records in the Assets table of the shared database and tells registered
 * observers about changes. Rows are keyed by asset ID together with book ID: writes look up a row
 * by that pair and then update or insert it. assetToContentValues and assetFromCursor map the
 * object's fields to and from the table's columns. Every data method is static synchronized on the
 * class, so calls run one at a time. Each mutating method has an overload that always notifies
 * observers and one whose flag can turn that off; observers are called on the caller's thread
 * after the database work is done.
 */
package com.landeto.cedmobile.model.dao.asset;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.landeto.cedmobile.model.dao.DatabaseHelper;
import com.landeto.cedmobile.model.mob.CEPAssetVO;
import com.landeto.mobileiatlasvos.service.iatlas.AssetVO;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

public class AssetDAO {

    public interface AssetDaoObserver {
        void assetUpdated(CEPAssetVO assetUpdated);
        void assetsUpdated(List<CEPAssetVO> assetsUpdated);
        void assetDeleted(CEPAssetVO assetDeleted);
        void assetsDeleted(List<CEPAssetVO> assetsDeleted);
    }

    /**
     * Static HashSet shared by all callers; adding the same observer twice keeps one entry, and
     * the order in which observers are notified is unspecified.
     */
    private static Set<AssetDaoObserver> observers = new HashSet<>();

    public static void addObserver(AssetDaoObserver observer) {
        observers.add(observer);
    }

    public static void removeObserver(AssetDaoObserver observer) {
        observers.remove(observer);
    }

    public synchronized static void addOrUpdateAsset(CEPAssetVO asset, Context context) {
        addOrUpdateAsset(asset, context, true);
    }

    /**
     * Looks for a row with the same asset ID and book ID, updates it if there is one and inserts
     * otherwise; the cursor is used only for its count and is closed before observers hear of the
     * change.
     */
    public synchronized static void addOrUpdateAsset(CEPAssetVO asset, Context context, boolean notifyEvent) {
        // select to see if we should insert or update
        Cursor select = DatabaseHelper.getDb(context).rawQuery("SELECT * FROM Assets WHERE assetID = ? AND bookId = ?",
                new String[] {asset.getiAtlasAsset().getAssetID(), asset.getBookId()});
        if(select.getCount() == 0 ){
            insertAsset(asset, context);
        } else {
            updateAsset(asset, context);
        }

        select.close();
        if (notifyEvent) {
            for (AssetDaoObserver observer : observers) {
                observer.assetUpdated(asset);
            }
        }
    }

    public synchronized static void addOrUpdateAssets(List<CEPAssetVO> assets, Context context) {
        addOrUpdateAssets(assets, context, true);
    }

    public synchronized static void addOrUpdateAssets(List<CEPAssetVO> assets, Context context, boolean notifyEvent) {

        // Builds one placeholder per comma-separated name in allColumns; for example, three
        // columns give VALUES(?,?,?).
        int questionMarks = TableAssets.Columns.allColumns.split(",").length;

        String INSERT_ASSET_SQL = "INSERT OR REPLACE INTO Assets(" + TableAssets.Columns.allColumns +
                ") VALUES(";

        String values = "";
        // Adds a comma after every placeholder except the last.
        for (int i = 0; i < questionMarks; i++) {
            values += "?";
            if (i < (questionMarks -  1)) {
                values += ",";
            }
        }

        INSERT_ASSET_SQL += values + ");";

        SQLiteDatabase database = DatabaseHelper.getDb(context);

        // update each asset by assetID and bookId, inserting it when no row was updated
        for (CEPAssetVO asset : assets) {
            ContentValues values1 = assetToContentValues(asset);
            // The update targets the asset-ID and book-ID pair, and the asset is inserted only
            // when the update changes no row. These writes share no transaction, so if one throws,
            // the assets before it stay written.
            String bookIdString = values1.getAsString("bookId");
            if (database.update("Assets", values1, "assetID=? AND bookId =?",
                    new String[] {values1.getAsString("assetID"), bookIdString}) < 1) {
                database.insert("Assets", null, values1);
            }
        }

        // Observers get the whole list in one call, not one call per asset.
        if (notifyEvent) {
            for (AssetDaoObserver observer : observers) {
                observer.assetsUpdated(assets);
            }
        }
    }

    /**
     * Looks up by asset ID alone, so if that ID is stored under several books, the first row the
     * query returns is used; returns null when no row matches.
     */
    public synchronized static CEPAssetVO fetchAsset(String assetId, Context context) {
        Cursor cursor = selectAsset(assetId, context);
        CEPAssetVO asset = null;
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            asset = assetFromCursor(cursor);
        }
        cursor.close();
        return asset;
    }

    /**
     * Reads every row, across all books, into a new Vector; an empty table gives an empty Vector.
     */
    public synchronized static Vector<CEPAssetVO> fetchAllAssets(Context context) {
        SQLiteDatabase database = DatabaseHelper.getDb(context);

        String selectQuery = "SELECT * FROM Assets";

        Cursor cursor = database.rawQuery(selectQuery, null);


        Vector<CEPAssetVO> returnAssets = new Vector<>();

        while(cursor.moveToNext()) {
            returnAssets.add(assetFromCursor(cursor));
        }

        cursor.close();
        return returnAssets;
    }

    /**
     * Returns the rows for one book ordered by their sequence column, or an empty Vector when
     * there are none.
     */
    public synchronized static Vector<CEPAssetVO> fetchAssetsForBookId(String bookId, Context context) {
        SQLiteDatabase database = DatabaseHelper.getDb(context);

        String selectQuery = "SELECT * FROM Assets WHERE bookId = ? ORDER BY sequence";

        Cursor cursor = database.rawQuery(selectQuery, new String[] {bookId});

        Vector<CEPAssetVO> returnAssets = new Vector<>();

        while(cursor.moveToNext()) {
            returnAssets.add(assetFromCursor(cursor));
        }

        cursor.close();

        return returnAssets;
    }

    /**
     * searchTerm is compared for equality with assetID, not used as a pattern; returns null when
     * the pair has no row.
     */
    public synchronized static CEPAssetVO fetchAssetForBook(String searchTerm, String bookId, Context context) {
        SQLiteDatabase database = DatabaseHelper.getDb(context);

        String selectQuery = "SELECT * FROM Assets WHERE bookId = ? AND assetID = ?;";

        Cursor cursor = database.rawQuery(selectQuery, new String[] {bookId, searchTerm});

        CEPAssetVO asset = null;
        if (cursor.getCount() > 0){
            cursor.moveToFirst();
            asset = assetFromCursor(cursor);
        }

        cursor.close();
        return asset;
    }

    public synchronized static void deleteAsset(CEPAssetVO assetToDelete, Context context) {
        deleteAsset(assetToDelete, context, true);
    }

    /**
     * Deletes by asset ID alone, so rows with that ID are removed under every book, unlike
     * deleteAssets, which also matches the book ID.
     */
    public synchronized static void deleteAsset(CEPAssetVO assetToDelete, Context context, boolean notifyEvent) {
        SQLiteDatabase database = DatabaseHelper.getDb(context);
        database.delete("Assets", "assetID = ?", new String[]{assetToDelete.getiAtlasAsset().getAssetID()});

        if (notifyEvent) {
            for (AssetDaoObserver observer : observers) {
                observer.assetDeleted(assetToDelete);
            }
        }
    }

    public synchronized static void deleteAssets(List<CEPAssetVO> assets, Context context) {
        deleteAssets(assets, context, true);
    }

    /**
     * All deletes share one transaction; if a bind or execute throws, the transaction is rolled
     * back and ended.
     */
    public synchronized static void deleteAssets(List<CEPAssetVO> assets, Context context, boolean notifyEvent) {
        SQLiteDatabase database = DatabaseHelper.getDb(context);
        database.beginTransaction();
        try {
            String deleteString = "DELETE FROM Assets WHERE assetID = ? AND bookId = ?;";

            // One compiled statement is rebound and executed for each asset, so the SQL is parsed
            // once for the whole list.
            SQLiteStatement statement = database.compileStatement(deleteString);

            for (CEPAssetVO asset : assets) {
                statement.bindString(1, asset.getiAtlasAsset().getAssetID());
                statement.bindString(2, asset.getBookId());
                statement.execute();
            }

            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }

        // Reached only when the transaction block finishes without throwing; if it throws,
        // observers are not notified.
        if (notifyEvent) {
            for (AssetDaoObserver observer : observers) {
                observer.assetsDeleted(assets);
            }
        }
    }

    /**
     * Deletes every fetched row in one transaction and notifies observers once with the full list;
     * an empty table still sends them an empty list.
     */
    public synchronized static void deleteAllAssets(Context context) {
        List<CEPAssetVO> assets = fetchAllAssets(context);
        deleteAssets(assets, context);
    }


    /**
     * The caller owns the returned cursor and must close it.
     */
    private synchronized static Cursor selectAsset(String searchTerm, Context context){
        String[] searchArgs = {searchTerm};
        String query = "SELECT * FROM Assets WHERE assetID = ?";
        SQLiteDatabase database = DatabaseHelper.getDb(context);

        return database.rawQuery(query, searchArgs);

    }

    private synchronized static void insertAsset(CEPAssetVO asset, Context context){
        ContentValues values = assetToContentValues(asset);
        SQLiteDatabase database = DatabaseHelper.getDb(context);

        database.insert("Assets", null, values);
    }

    private synchronized static void updateAsset(CEPAssetVO asset, Context context) {
        ContentValues values = assetToContentValues(asset);
        SQLiteDatabase database = DatabaseHelper.getDb(context);
        database.update("Assets", values, "assetID = ? AND bookId = ?",
                new String[] {asset.getiAtlasAsset().getAssetID(), asset.getBookId()});
    }

    /**
     * A null group code is stored as an empty string, while other null fields are put as null;
     * lastAccessedPage, bookId and parentAsset come from the wrapper, and all other fields come
     * from the inner AssetVO.
     */
    private static synchronized ContentValues assetToContentValues(CEPAssetVO asset) {
        AssetVO iAtlasAsset = asset.getiAtlasAsset();

        ContentValues values = new ContentValues();
        values.put("assetID", iAtlasAsset.getAssetID());
        values.put("sequence", iAtlasAsset.getAssetSequence());
        values.put("category", iAtlasAsset.getAssetCategory());
        values.put("fileExt", iAtlasAsset.getAssetFileExt());
        values.put("fileSize", iAtlasAsset.getAssetFileSize());

        String groupCode = iAtlasAsset.getAssetGroupCode();
        if (groupCode == null) groupCode = "";
        values.put("groupCode", groupCode);
        values.put("launchParam", iAtlasAsset.getAssetLaunchParam());
        values.put("linkType", iAtlasAsset.getAssetLinkType());
        values.put("mediaHash", iAtlasAsset.getAssetMediaHash());
        values.put("mediaURL", iAtlasAsset.getAssetMediaURL());
        values.put("name", iAtlasAsset.getAssetName());
        values.put("publishedDate", iAtlasAsset.getAssetPublishedDate());
        values.put("teachingLevel", iAtlasAsset.getAssetTeachingLevel());
        values.put("teachingPurpose", iAtlasAsset.getAssetTeachingPurpose());
        values.put("thumbnailURL", iAtlasAsset.getAssetThumbnailURL());
        values.put("targetAudience", iAtlasAsset.getAssetTargetAudience());
        values.put("type", iAtlasAsset.getAssetType());
        values.put("URL", iAtlasAsset.getAssetURL());
        values.put("lastAccessedPage", asset.getLastAccessedPage());
        values.put("bookId", asset.getBookId());
        values.put("parentAsset", asset.getParentAsset());

        return values;
    }

    /**
     * Reads the cursor's current row by column name, so column order does not matter;
     * lastAccessedPage goes onto the inner AssetVO, while bookId and parentAsset are passed to the
     * CEPAssetVO constructor.
     */
    private static synchronized CEPAssetVO assetFromCursor(Cursor cursor) {
        AssetVO iAtlasAsset = new AssetVO();
        iAtlasAsset.setAssetID(cursor.getString(cursor.getColumnIndex("assetID")));
        iAtlasAsset.setAssetSequence(cursor.getInt(cursor.getColumnIndex("sequence")));
        iAtlasAsset.setAssetCategory(cursor.getString(cursor.getColumnIndex("category")));
        iAtlasAsset.setAssetFileExt(cursor.getString(cursor.getColumnIndex("fileExt")));
        iAtlasAsset.setAssetFileSize(cursor.getLong(cursor.getColumnIndex("fileSize")));
        iAtlasAsset.setAssetGroupCode(cursor.getString(cursor.getColumnIndex("groupCode")));
        iAtlasAsset.setAssetLaunchParam(cursor.getString(cursor.getColumnIndex("launchParam")));
        iAtlasAsset.setAssetLinkType(cursor.getString(cursor.getColumnIndex("linkType")));
        iAtlasAsset.setAssetMediaHash(cursor.getString(cursor.getColumnIndex("mediaHash")));
        iAtlasAsset.setAssetMediaURL(cursor.getString(cursor.getColumnIndex("mediaURL")));
        iAtlasAsset.setAssetName(cursor.getString(cursor.getColumnIndex("name")));
        iAtlasAsset.setAssetPublishedDate(cursor.getString(cursor.getColumnIndex("publishedDate")));
        iAtlasAsset.setAssetTeachingLevel(cursor.getString(cursor.getColumnIndex("teachingLevel")));
        iAtlasAsset.setAssetTeachingPurpose(cursor.getString(cursor.getColumnIndex("teachingPurpose")));
        iAtlasAsset.setAssetThumbnailURL(cursor.getString(cursor.getColumnIndex("thumbnailURL")));
        iAtlasAsset.setAssetTargetAudience(cursor.getString(cursor.getColumnIndex("targetAudience")));
        iAtlasAsset.setAssetType(cursor.getString(cursor.getColumnIndex("type")));
        iAtlasAsset.setAssetURL(cursor.getString(cursor.getColumnIndex("URL")));
        iAtlasAsset.setAssetLastAccessedPage(cursor.getString(cursor.getColumnIndex("lastAccessedPage")));

        String bookId = cursor.getString(cursor.getColumnIndex("bookId"));

        String parentAssetId = cursor.getString(cursor.getColumnIndex("parentAsset"));
        return  new CEPAssetVO(iAtlasAsset, bookId, parentAssetId);
    }
}
