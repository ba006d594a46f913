/*
 * Keeps a log of deleted assets in the DeletedAssetUsers table and reads it back for display.
 * insertDeletedAsset writes one row per deletion, stamped with the current time and the last user,
 * and deleteAllDeletedAssets removes the rows for a book and asset pair. The companion's fetch
 * joins the log with the books and Assets tables. It keeps recent student-edition rows for assets
 * returned by AssetDAO.fetchAllAssets and groups them under group rows keyed by top-level asset.
 */
package com.landeto.cedmobile.model.dao.asset

import android.content.ContentValues
import android.content.Context
import android.util.Log

import com.landeto.cedmobile.app.AppConfig
import com.landeto.cedmobile.model.dao.DatabaseHelper
import com.landeto.cedmobile.model.dao.book.TableBook
import com.landeto.cedmobile.model.mob.CEPAssetUserVO
import com.landeto.cedmobile.model.mob.CEPDeletedAssetUsers
import com.landeto.cedmobile.view.adapter.downloader.rows.BookItemDeletedGroupRow
import com.landeto.cedmobile.view.adapter.downloader.rows.DownloadedBookGroupRow
import com.landeto.cedmobile.view.adapter.downloader.rows.DownloadedBookItemRow

import java.util.Calendar
import java.util.Date
import java.util.Vector

class DeletedAssetUsersDAO {
    /**
     * Column names of DeletedAssetUsers. The insert, the delete and the fetch query all build SQL
     * from these strings, and the fetch's cursor lookups resolve result columns by them, so each
     * must match the table.
     */
    object Columns {
        val username : String = "username"
        val assetId : String = "assetID"
        val bookId : String = "bookId"
        val assetLastAccessedPage : String = "lastAccessedPage"
        val downloadedDate : String = "downloadedDate"
        const val deletedDate : String = "deletedDate"
        const val deletedByUser : String = "deletedByUser"
    }

    /**
     * Both IDs must match. The result is true only if at least one row was removed, so false also
     * covers the case where nothing was logged for that pair.
     */
    internal fun deleteAllDeletedAssets(bookId : String, assetId: String, context : Context) : Boolean {
        var success = false

        val sql = "DELETE FROM DeletedAssetUsers WHERE " +
                Columns.assetId + " = ? AND " +
                Columns.bookId + " = ? "

        val statement = DatabaseHelper.getDb(context).compileStatement(sql)
        // Binding order follows the placeholders: assetId fills the first ?, and bookId fills the
        // second.
        statement.bindString(1, assetId)
        statement.bindString(2, bookId)

        success = statement.executeUpdateDelete()>=1

        return success
    }

    /**
     * SQLiteDatabase.insert returns the new row ID, or -1 on error, so the check against 1 turns
     * that ID into a success flag.
     */
    fun insertDeletedAsset(assetUser : CEPAssetUserVO, context: Context) : Boolean{
        var success = false
        Log.i(LOG_TAG, "Inserting delete asset to the database log")

        val values = ContentValues()
        values.put(Columns.username , assetUser.username)
        values.put(Columns.assetId , assetUser.assetId)
        values.put(Columns.bookId , assetUser.bookId)
        // The lastAccessedPage column receives lastAccessedDate, and the fetch reads it back as a
        // Long into lastAccessedDate.
        values.put(Columns.assetLastAccessedPage , assetUser.lastAccessedDate)
        values.put(Columns.downloadedDate , assetUser.downloadedDate)
        // deletedDate is epoch milliseconds at insert time. The fetch compares it against a cutoff
        // in the same unit.
        values.put(Columns.deletedDate , Date().time)
        values.put(Columns.deletedByUser , AppConfig.getLastUser())

        success = DatabaseHelper.getDb(context).insert("DeletedAssetUsers", null, values)>=1

        Log.d(LOG_TAG , "Inserted delete asset to the database log $success")

        return success
    }

    companion object {
        /**
         * Tag shared by the instance methods' log calls.
         */
        private val LOG_TAG = DeletedAssetUsersDAO::class.java.simpleName

        /**
         * Returns a map from group row to its child rows. Only groups that matched at least one
         * log row, their own or a child's, appear in it.
         */
        fun fetchDeletedDownloadsAssetsUsersWithBooks(context: Context) : Map<DownloadedBookGroupRow , Vector<DownloadedBookItemRow>>{

            val deletedAssetMap = mutableMapOf<DownloadedBookGroupRow , Vector<DownloadedBookItemRow>>()
            val range = mutableMapOf<String , DownloadedBookGroupRow?>()

            // Only deletions from the last 14 days are listed
            val now = Calendar.getInstance().timeInMillis
            // 1000*60*60*24*14 = 1,209,600,000 ms, which still fits in an Int. Subtracting it from
            // the Long now gives a Long cutoff, e.g. now 2,000,000,000,000 gives lastDay
            // 1,998,790,400,000.
            val backsql= (1000*60*60*24*14)

            val lastDay = now-backsql

            val list = AssetDAO.fetchAllAssets(context)
            // With no assets, no query runs and an empty map is returned. This also avoids
            // building an empty IN list.
            if (list.size>0){
                val assets = StringBuilder()
                list.forEach{
                    val book = BookItemDeletedGroupRow(it)

                    // range maps each asset ID to its group row. A result row whose own ID, or
                    // whose parent's ID, is not in range is dropped below.
                    range[it.getiAtlasAsset().assetID] = book

                    // Builds a quoted list such as 'A1','A2', whose trailing comma the query's
                    // substring removes.
                    assets.append("'${it.getiAtlasAsset().assetID}',")
                }

                // GROUP BY assetID leaves one row per asset. Results are ordered by book sequence
                // and then asset sequence. Only deletions at or after lastDay, in STUDENT editions
                // and outside content area EM4, pass.
                val sqlQueryText = "SELECT DISTINCT(tdu.assetID), tdu.id," +
                        "tdu.username, tdu.assetID, tdu.bookId , tdu.lastAccessedPage,tdu.downloadedDate, " +
                            "tdu.deletedDate, tdu.deletedByUser, tb.${TableBook.Columns.sequence}, tb.${TableBook.Columns.editionType}," +
                                "tb.${TableBook.Columns.thumbnailURL}, tb.${TableBook.Columns.title}, ta.name, ta.fileSize, ta.parentAsset " +
                        "FROM DeletedAssetUsers AS tdu " +
                        "INNER JOIN books AS tb ON" +
                            " (tdu.${Columns.bookId} = tb.${TableBook.Columns.bookId})" +
                        " INNER JOIN Assets AS ta ON" +
                            " (tdu.${Columns.assetId} = ta.assetID)" +

                        " WHERE ${TableBook.Columns.contentArea} !='EM4' AND "+
                        "tb.${TableBook.Columns.editionType} = 'STUDENT' "+
                            " AND tdu.${Columns.assetId} IN (" +
                        assets.toString().substring(0, assets.toString().length-1)+")" +
                        " AND tdu.${Columns.deletedDate} " +
                            " >= $lastDay " +
                        "GROUP BY tdu.${Columns.assetId} " +
                        "ORDER BY tb.${TableBook.Columns.sequence} ASC, ta.sequence ASC, " +
                        "tdu.${Columns.assetId}, tdu.id DESC "

                val db = DatabaseHelper.getDb(context)
                val cursor = db.rawQuery(sqlQueryText, null)

                while (cursor.moveToNext()){
                    // id is read by position 1, which is tdu.id, because position 0 holds
                    // DISTINCT(tdu.assetID). All other fields are read by column name.
                    val assetUser = CEPDeletedAssetUsers(
                            id = cursor.getInt(1),
                            username = cursor.getString(cursor.getColumnIndexOrThrow(Columns.username)),
                            assetId = cursor.getString(cursor.getColumnIndexOrThrow(Columns.assetId)) ,
                            bookId = cursor.getString(cursor.getColumnIndexOrThrow(Columns.bookId)),
                            sequence = cursor.getInt(cursor.getColumnIndexOrThrow(TableBook.Columns.sequence)),
                            lastAccessedDate = cursor.getLong(
                                cursor.getColumnIndexOrThrow(Columns.assetLastAccessedPage)),
                            downloadedDate = cursor.getLong(cursor.getColumnIndexOrThrow(Columns.downloadedDate)),
                            deletedDate = cursor.getLong(cursor.getColumnIndexOrThrow(Columns.deletedDate)),
                            deletedByUser = cursor.getString(cursor.getColumnIndexOrThrow(Columns.deletedByUser)),
                            parentAsset = cursor.getString(cursor.getColumnIndexOrThrow("parentAsset")),
                            name = cursor.getString(cursor.getColumnIndexOrThrow("name")),
                            fileSize = cursor.getLong(cursor.getColumnIndexOrThrow("fileSize")) )

                    // A row with no parentAsset is a top-level asset. It becomes a group key whose
                    // entry keeps any children already added under it, or starts as an empty Vector.
                    if (assetUser.parentAsset.isNullOrEmpty()){
                        // A top-level asset uses its own ID as the group key.
                        val bookItem = range[assetUser.assetId]
                        if (bookItem!=null){
                            val username = cursor.getString(cursor.getColumnIndexOrThrow(
                                    Columns.username))
                            val deleteDate = cursor.getLong(cursor.getColumnIndexOrThrow(
                                    DeletedAssetUsersDAO.Columns.deletedDate))
                            // The entry is removed before the key's username and timeInMillis
                            // change and is put back afterwards. This way the map stores the key
                            // in its updated state while keeping any children added earlier.
                            val children = deletedAssetMap.remove(bookItem)
                            bookItem.username = username
                            bookItem.timeInMillis = deleteDate
                            deletedAssetMap[bookItem]= children ?: Vector()
                        }
                    }else{
                        // A child row is filed under its parent's group row. Because rows follow
                        // asset sequence, a child may arrive before its parent's own row.
                        val bookItem = range[assetUser.parentAsset]
                        if (bookItem!=null){
                            // The first child of a group creates its Vector, and later children
                            // are appended to it.
                            if (deletedAssetMap[bookItem]==null){
                                val vector = Vector<DownloadedBookItemRow>()
                                vector.add(assetUser)
                                deletedAssetMap[bookItem]=vector
                            }else{
                                deletedAssetMap[bookItem]!!.add(assetUser)
                            }
                        }
                    }
                }
                cursor.close()
            }

            // A group reached only through children keeps whatever username and timeInMillis it
            // had, since only a top-level row sets them.
            return deletedAssetMap
        }
    }
}
