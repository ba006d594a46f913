/*
 * Keeps the AssetUsers table, which links an asset, a book and a user name with download state and
 * access times, and reads it back as grouped rows for the downloads screen. Instance methods
 * insert, update and delete one row keyed by asset, book and the user returned by
 * AppConfig.getLastUser(). Before they write, they call the companion's getCEPAssetUser to see
 * whether that row already exists. The companion's fetch methods join AssetUsers with the books
 * and Assets tables and file each result row under a group object for its parent asset. The
 * isDownloading flag holds CONST_DOWNLOADING while a download runs and CONST_NOT_DOWNLOADING after
 * it, and that flag also decides which row type the fetch builds.
 */
package com.landeto.cedmobile.model.dao.asset

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.DatabaseUtils
import android.util.Log

import com.landeto.cedmobile.app.AppConfig
import com.landeto.cedmobile.model.dao.DatabaseHelper
import com.landeto.cedmobile.model.dao.book.TableBook
import com.landeto.cedmobile.model.mob.CEPAssetUserVO
import com.landeto.cedmobile.model.mob.CEPAssetVO
import com.landeto.cedmobile.view.adapter.downloader.rows.AssetDownloadingRowVO
import com.landeto.cedmobile.view.adapter.downloader.rows.BookItemGroupRowVO
import com.landeto.cedmobile.view.adapter.downloader.rows.DownloadedBookGroupRow
import com.landeto.cedmobile.view.adapter.downloader.rows.DownloadedBookItemRow

import java.util.Collections
import java.util.Date
import java.util.Vector

/**
 * Database calls use DatabaseHelper.getDb with mContext, except the delete helpers, which take a
 * context argument.
 */
class AssetUserDAO(private val mContext: Context) {

    /**
     * Column names shared by the SQL strings here; other columns such as downloadedDate,
     * isDownloading and id are written as literals.
     */
    internal object Columns {
        val username = "username"
        const val assetId = "assetID"
        const val bookId = "bookId"
        val lastAccessedPage = "lastAccessedPage"
        val lastAccessedDate = "lastAccessedDate"
    }

    /**
     * Makes sure a row exists, then writes the page. When getCEPAssetUser finds no row for the
     * given username, a row is inserted under AppConfig.getLastUser() and at once marked
     * downloaded, which also stamps lastAccessedDate. The page update matches asset ID and
     * username only, not book, so every book's row for that asset and user gets the page. The
     * return value is that row count, or 0 when nothing matched.
     */
    fun setLastAccessedPageByUserAndAsset(asset: CEPAssetVO, username: String): Int {
        if (getCEPAssetUser(asset.getiAtlasAsset().assetID, asset.getBookId(), username, this.mContext) == null) {
            insertDownloading(asset.getiAtlasAsset().assetID, asset.getBookId())
            updatedDownloaded(asset.getiAtlasAsset().assetID, asset.getBookId())
        }
        Log.d(LOG_TAG, "setLastAccessedPageByUserAndAsset user: " + asset.getiAtlasAsset().assetID + " " + username + " " + asset.lastAccessedPage)
        val values = ContentValues()
        values.put(Columns.lastAccessedPage, asset.lastAccessedPage)
        val summary = DatabaseHelper.getDb(this.mContext)
        val total = summary
                .update(
                        "AssetUsers",  // the table to update in
                        values,  // the column values to update
                        Columns.assetId + "=? AND " + Columns.username + "=?",  // the column(s) used for the WHERE clause
                        arrayOf(asset.getiAtlasAsset().assetID, username) // the values passed into the WHERE clause
                )
        Log.d(LOG_TAG, "Rows updated: $total")
        return total
    }

    /**
     * The selection quotes both values with sqlEscapeString rather than using selection arguments.
     * The query is DISTINCT, so two rows holding the same page collapse into one.
     */
    fun getLastAccessedPageByUserAndAssetId(assetId: String, userName: String): String {
        val cursor = DatabaseHelper.getDb(this.mContext)
                .query(
                        true,
                        "AssetUsers",  // the name of the table to query
                        arrayOf(Columns.lastAccessedPage),  // the columns to return

                        Columns.assetId + "=" + DatabaseUtils.sqlEscapeString(assetId) + " AND " +
                                Columns.username + "=" + DatabaseUtils.sqlEscapeString(userName), null,  // the selection arguments

                        null,  // the columns to group by

                        null,  // the HAVING to filter by

                        null,  // the columns to order by
                        null   // the LIMIT clause
                )
        var lastAccessedPage = ""

        // A page is returned only when exactly one distinct value is found. With no row, or with
        // rows holding two different pages such as 5 and 9, the result is the empty string, as it
        // is when the stored value is null.
        if (cursor.count == 1) {
            cursor.moveToFirst()
            lastAccessedPage = cursor.getString(cursor.getColumnIndexOrThrow(Columns.lastAccessedPage)) ?: ""
        }
        Log.d(this.javaClass.name, "Getting lastAccessedPage: $lastAccessedPage")
        cursor.close()
        return lastAccessedPage
    }

    /**
     * Returns early for assets whose group code is "F". Otherwise it first calls
     * DeletedAssetUsersDAO.deleteAllDeletedAssets for this book and asset. The insert runs only
     * when the AppConfig.getLastUser() user has no row yet, so a second call after a successful
     * insert adds nothing.
     */
    fun insertDownloading(asset: CEPAssetVO) {
        if (asset.getiAtlasAsset().assetGroupCode.equals("F")) {
            return
        }
        DeletedAssetUsersDAO().deleteAllDeletedAssets(asset.getBookId(), asset.getiAtlasAsset().assetID, this.mContext)
        if (getCEPAssetUser(asset.getiAtlasAsset().assetID, asset.getBookId(), AppConfig.getLastUser(), this.mContext) == null) {
            insertDownloading(asset.getiAtlasAsset().assetID, asset.getBookId())
        }
    }

    private fun insertDownloading(assetId: String, bookId: String) {
        insert(assetId, bookId, AppConfig.getLastUser())
    }

    /**
     * These three wrappers differ only in the flag they set. updatedDownloading sets
     * CONST_DOWNLOADING, while updatedDownloaded and updatedLastAccess both set
     * CONST_NOT_DOWNLOADING, and each one stamps lastAccessedDate with the current time.
     */
    fun updatedDownloading(assetId: String, bookId: String) {
        update(assetId, bookId, true, AppConfig.getLastUser())
    }

    fun updatedDownloaded(assetId: String, bookId: String) {
        update(assetId, bookId, false, AppConfig.getLastUser())
    }

    fun updatedLastAccess(assetId: String, bookId: String) {
        update(assetId, bookId, false, AppConfig.getLastUser())
    }


    /**
     * New rows start with isDownloading set to CONST_DOWNLOADING and downloadedDate in epoch
     * milliseconds; lastAccessedDate and lastAccessedPage are not written here. The result is the
     * row ID from SQLiteDatabase.insert, which is -1 on failure. There is no check for an existing
     * row, so callers run getCEPAssetUser first.
     */
    private fun insert(assetId: String, bookId: String, userName: String): Long {
        Log.i(LOG_TAG, "Inserting AssetUser with BookID: $bookId AssetId: $assetId User: $userName")

        val values = ContentValues()
        values.put(Columns.assetId, assetId)
        values.put(Columns.bookId, bookId)
        values.put(Columns.username, userName)
        values.put("downloadedDate", Date().time)
        values.put("isDownloading", CONST_DOWNLOADING)

        val dbStatus = DatabaseHelper.getDb(this.mContext).insert("AssetUsers", null, values)
        Log.e(this.javaClass.name, "insert method complete")
        return dbStatus
    }

    /**
     * The WHERE clause matches asset, book and user, so only that row is rewritten.
     */
    private fun update(assetId: String, bookId: String, isDownloading: Boolean, userName: String): Long {
        Log.i(LOG_TAG, "Updating AssetUser with BookID: $bookId AssetId: $assetId User: $userName")
        val values = ContentValues()
        values.put(Columns.assetId, assetId)
        values.put(Columns.bookId, bookId)
        values.put(Columns.username, userName)
        values.put("isDownloading", if (isDownloading) CONST_DOWNLOADING else CONST_NOT_DOWNLOADING)
        values.put(Columns.lastAccessedDate, Date().time)

        val dbStatus = DatabaseHelper.getDb(this.mContext)
                .update(
                        "AssetUsers",  // the table to update in
                        values,  // the column values to update
                        Columns.assetId + "=? AND " + Columns.bookId + "=? AND " + Columns.username + "=?",  // the column(s) used for the WHERE clause
                        arrayOf(assetId, bookId, userName) // the values passed into the WHERE clause
                )
        Log.e(this.javaClass.name, "update method complete")
        // The count is 0 when no row matches, and no row is created in that case.
        return dbStatus.toLong()

    }


    @Synchronized
    fun deleteAssetUsers(assetId: String, bookId: String, context: Context): Boolean {
        // The lookup and the delete that follows are both limited to the current user.
        val resultDelete = getCEPAssetUser(assetId, bookId, AppConfig.getLastUser(), context)
        if (resultDelete != null) {
            val result = DeletedAssetUsersDAO().insertDeletedAsset(resultDelete, context)
            if (result) {
                return deleteAssetUsersRegister(assetId, bookId, context)
            }
        }
        return true
    }

    /**
     * Same lookup as deleteAssetUsers, but it deletes without recording the row first; it returns
     * true when there was nothing to delete.
     */
    @Synchronized
    fun deleteAssetUsersWithNoRegistry(assetId: String, bookId: String, context: Context): Boolean {
        val value = getCEPAssetUser(assetId, bookId, AppConfig.getLastUser(), context)
        if (value != null) {
            return deleteAssetUsersRegister(assetId, bookId, context);

        }
        return true
    }

    /**
     * Binds AppConfig.getLastUser() as the user, so it removes only that user's row for the asset
     * and book; the result is true when at least one row was removed.
     */
    private fun deleteAssetUsersRegister(assetId: String, bookId: String, context: Context): Boolean {
        val deleteSQL = "DELETE FROM AssetUsers WHERE assetID = ? AND bookId = ? AND username = ? "
        val statement = DatabaseHelper.getDb(context).compileStatement(deleteSQL)
        statement.bindString(1, assetId)
        statement.bindString(2, bookId)
        statement.bindString(3, AppConfig.getLastUser())
        return statement.executeUpdateDelete() >= 1;
    }


    companion object {

        private const val LOG_TAG = "AssetUserDAO"

        const val CONST_DOWNLOADING = 1
        const val CONST_NOT_DOWNLOADING = 0


        /**
         * All three fetches share fetchAsset. A null flag leaves isDownloading unfiltered; any
         * other value keeps only rows with that flag.
         */
        fun fetchAllAssets(context: Context): Map<DownloadedBookGroupRow, Vector<DownloadedBookItemRow>> {
            return AssetUserDAO.fetchAsset(null, context)
        }

        fun fetchDownloadingAssets(context: Context): Map<DownloadedBookGroupRow, Vector<DownloadedBookItemRow>> {
            return AssetUserDAO.fetchAsset(CONST_DOWNLOADING, context)
        }

        fun fetchDownloadedAssets(context: Context): Map<DownloadedBookGroupRow, Vector<DownloadedBookItemRow>> {
            return AssetUserDAO.fetchAsset(CONST_NOT_DOWNLOADING, context)
        }

        private fun fetchAsset(isDownloaded: Int?, context: Context): Map<DownloadedBookGroupRow, Vector<DownloadedBookItemRow>> {
            // The LinkedHashMap keeps groups in the order they are first met while the sorted
            // cursor is read, and the caller receives them in that order.
            val returnMap = LinkedHashMap<DownloadedBookGroupRow, Vector<DownloadedBookItemRow>>()
            // Filled from every asset that AssetDAO returns, before any AssetUsers row is read.
            // This way a parent row and its child rows look up the same group instance by asset
            // ID.
            val mappingGroupRows: MutableMap<String, DownloadedBookGroupRow?> = HashMap()
            val queryIN = StringBuilder()

            val assets: List<CEPAssetVO> = AssetDAO.fetchAllAssets(context)
            assets.forEach { asset ->
                val usersGroupRowVO = BookItemGroupRowVO(asset)
                mappingGroupRows[asset.getiAtlasAsset().assetID] = usersGroupRowVO
                // Each ID is quoted with sqlEscapeString and followed by a comma; the last comma
                // is cut off when the list goes into the IN clause.
                queryIN.append(DatabaseUtils.sqlEscapeString(asset.getiAtlasAsset().assetID) + ",")
            }

            // With no assets the IN list would be empty and substring(0, -1) would throw, so the
            // query is skipped and an empty map is returned.
            if (assets.size > 0) {
                val sql = StringBuilder()
                val condition = if (null != isDownloaded) " AND tau.isDownloading=$isDownloaded" else ""
                // Joins each AssetUsers row to its book and its asset, and keeps only STUDENT
                // edition books whose content area is not EM4. Grouping by asset ID gives one row
                // per asset even when several users or books hold it, and SQLite fills the
                // ungrouped columns from one of the grouped rows. Rows are sorted by book
                // sequence, then asset sequence, then asset ID.
                sql.append("SELECT DISTINCT(").append("tau.")
                        .append(Columns.assetId).append(") ")
                        .append(",tau.").append("id")
                        .append(",tau.").append(AssetUserDAO.Columns.username)
                        .append(",tau.").append(AssetUserDAO.Columns.bookId)
                        .append(",tau.").append(AssetUserDAO.Columns.lastAccessedDate)
                        .append(",tau.").append("downloadedDate")
                        .append(",tau.").append(Columns.assetId)
                        .append(",tau.").append("isDownloading")
                        .append(",ta.").append("sequence")
                        .append(",tb.").append(TableBook.Columns.editionType)
                        .append(",ta.").append("thumbnailURL")
                        .append(",tb.").append(TableBook.Columns.title)
                        .append(",ta.").append("name")
                        .append(",ta.").append("fileSize")
                        .append(",ta.").append("parentAsset")
                        .append(" FROM ").append("AssetUsers AS tau")
                        .append(" INNER JOIN ").append("books AS tb")
                        .append(" ON (").append("tau." + AssetUserDAO.Columns.bookId)
                        .append(" = ").append("tb." + TableBook.Columns.bookId)
                        .append(")")
                        .append(" INNER JOIN ").append("Assets AS ta")
                        .append(" ON (").append("tau." + Columns.assetId)
                        .append(" = ").append("ta.assetID")
                        .append(")")
                        .append(" WHERE ").append(TableBook.Columns.contentArea).append(" !='EM4'")
                        .append(" AND ").append("tb." + TableBook.Columns.editionType)
                        .append(" = 'STUDENT' ")
                        .append(condition)
                        .append(" AND ").append("tau." + Columns.assetId).append(" IN (")
                        .append(queryIN.toString().substring(0, queryIN.toString().length - 1))
                        .append(")")
                        .append(" GROUP BY ").append("tau." + Columns.assetId)
                        .append(" ORDER BY ").append("tb.").append(TableBook.Columns.sequence)
                        .append(" ASC, ").append("ta.").append("sequence")
                        .append(" ASC, ").append("tau." + Columns.assetId)
                        .append(", ").append("tau.id").append(" DESC ")

                val query = sql.toString()
                Log.d(LOG_TAG, "query : $query")
                var cursor: Cursor?
                cursor = DatabaseHelper.getDb(context).rawQuery(query, null)

                while (cursor.moveToNext()) {
                    val bookItemRowVO: DownloadedBookItemRow
                    // A running download becomes an AssetDownloadingRowVO, which carries no dates
                    // or user. Any other flag value becomes a CEPAssetUserVO with both dates.
                    if (cursor.getInt(cursor.getColumnIndexOrThrow("isDownloading")) == CONST_DOWNLOADING) {
                        bookItemRowVO = AssetDownloadingRowVO(
                                cursor.getString(cursor.getColumnIndexOrThrow(Columns.assetId)),
                                cursor.getString(cursor.getColumnIndexOrThrow(Columns.bookId)),
                                cursor.getInt(cursor.getColumnIndexOrThrow("sequence")),
                                cursor.getString(cursor.getColumnIndexOrThrow("parentAsset")),
                                cursor.getString(cursor.getColumnIndexOrThrow("name")),
                                cursor.getLong(cursor.getColumnIndexOrThrow("fileSize"))
                        )
                    } else {
                        bookItemRowVO = CEPAssetUserVO(
                                cursor.getInt(0),
                                cursor.getString(cursor.getColumnIndexOrThrow(Columns.username)),
                                cursor.getString(cursor.getColumnIndexOrThrow(Columns.assetId)),
                                cursor.getString(cursor.getColumnIndexOrThrow(Columns.bookId)),
                                cursor.getInt(cursor.getColumnIndexOrThrow("sequence")),
                                cursor.getLong(cursor.getColumnIndexOrThrow(Columns.lastAccessedDate)),
                                cursor.getLong(cursor.getColumnIndexOrThrow("downloadedDate")),
                                cursor.getString(cursor.getColumnIndexOrThrow("parentAsset")),
                                cursor.getString(cursor.getColumnIndexOrThrow("name")),
                                cursor.getLong(cursor.getColumnIndexOrThrow("fileSize"))
                        )
                    }

                    // A null or empty parentAsset marks a top-level asset. Its group takes this
                    // row's username, and its downloadedDate as timeInMillis.
                    if (null == bookItemRowVO.parentAsset || bookItemRowVO.parentAsset!!.isEmpty()) {//Is a parent asset
                        var groupRow = mappingGroupRows[bookItemRowVO.assetId]
                        if (null != groupRow) {
                            groupRow.username =
                                    cursor.getString(
                                            cursor.getColumnIndexOrThrow(AssetUserDAO.Columns.username)
                                    )
                            groupRow.timeInMillis =
                                    cursor.getLong(
                                            cursor.getColumnIndexOrThrow("downloadedDate")
                                    )
                            // An empty list is put only for a group with no entry yet, so children
                            // read before their parent are kept; rows are sorted by book
                            // sequence, asset sequence and asset ID, not parent before child.
                            if (!returnMap.containsKey(groupRow)) {
                                returnMap.put(groupRow, Vector<DownloadedBookItemRow>())
                            }
                        }
                    } else {//Has a parent asset
                        // A child is added only when its parent's asset ID is among the fetched
                        // assets; its group key may be added here before the parent row, and a
                        // later parent row keeps that key's children.
                        val groupRow = mappingGroupRows[bookItemRowVO.parentAsset]
                        // A child whose parent ID is not among the fetched assets is dropped. With
                        // a filter such as CONST_DOWNLOADING, a group can still appear holding
                        // children when the parent's own row fails the filter, because groups come
                        // from the full asset list.
                        if (null != groupRow) {
                            var currentChilds = returnMap[groupRow]
                            if (null == currentChilds) {
                                currentChilds = Vector()
                                currentChilds.add(bookItemRowVO)
                                returnMap.put(groupRow, currentChilds)
                            } else {
                                currentChilds.add(bookItemRowVO)
                                returnMap.put(groupRow, currentChilds)
                            }
                        }
                    }
                }
                cursor.close()
            }
            return returnMap
        }

        /**
         * Parses each string as a long, logging and skipping any that fail, then sorts ascending
         * and returns the first, which is the smallest value. For "300", "100" and "x" it logs the
         * error for "x" and returns "100". With an empty list, or when nothing parses, it returns
         * null.
         */
        private fun mostRecentAccessDate(stringDates: List<String>): String? {
            var longDates = ArrayList<Long>()
            stringDates.forEach {
                try {
                    longDates.add(java.lang.Long.valueOf(it))
                } catch (nfe: NumberFormatException) {
                    Log.e(LOG_TAG, "Date format error: " + nfe.message)
                }
            }
            Collections.sort(longDates)
            if (longDates.size > 0) {
                return longDates[0].toString()
            } else {
                return null
            }
        }

        /**
         * Binds all three keys as arguments. If several rows match, the loop keeps the last one
         * read. Fields that AssetUsers does not hold are set to 0 for sequence and null for
         * parent, name and file size.
         */
        fun getCEPAssetUser(assetId: String, bookId: String, username: String, context: Context): CEPAssetUserVO? {
            var resultadoCEPAssetUserVO: CEPAssetUserVO? = null
            var cursor: Cursor?
            val sql: String = "SELECT * FROM AssetUsers WHERE ${Columns.assetId} = ? AND ${Columns.bookId} = ?  AND ${Columns.username}" +
                    " = ?"
            Log.d(LOG_TAG, "delete query: $sql")
            cursor = DatabaseHelper.getDb(context).rawQuery(sql, arrayOf(assetId, bookId, username))
            while (cursor.moveToNext()) {
                resultadoCEPAssetUserVO = CEPAssetUserVO(
                        cursor.getInt(0),
                        cursor.getString(cursor.getColumnIndexOrThrow(Columns.username)),
                        cursor.getString(cursor.getColumnIndexOrThrow(Columns.assetId)),
                        cursor.getString(cursor.getColumnIndexOrThrow(Columns.bookId)),
                        0,
                        cursor.getLong(cursor.getColumnIndexOrThrow(Columns.lastAccessedDate)),
                        cursor.getLong(cursor.getColumnIndexOrThrow("downloadedDate")),
                        null, null, null
                )
            }
            cursor.close()
            return resultadoCEPAssetUserVO
        }

        @JvmStatic
        @Synchronized
        fun deleteAssetUsers(cepAssets: List<CEPAssetVO>, context: Context) {
            val db = DatabaseHelper.getDb(context)
            db.beginTransaction()
            try {
                val statement = db.compileStatement("DELETE FROM AssetUsers WHERE assetID = ? AND bookId = ? AND username = ?;")
                cepAssets.forEach {
                    statement.bindString(1, it.getiAtlasAsset().assetID)
                    statement.bindString(2, it.getBookId())
                    statement.bindString(3, AppConfig.getLastUser())
                    statement.execute()
                }
                // Success is marked only after the loop, so the deletes commit only when every one
                // of them has run.
                db.setTransactionSuccessful()
            } finally {
                // If a delete throws, the transaction is rolled back and ended.
                db.endTransaction()
            }
        }
    }

}
