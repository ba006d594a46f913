/*
 * Shows the user's downloaded and deleted books as an expandable list, grouped under header rows,
 * and keeps the list current from download-bus events. getDataSource rebuilds the
 * group-to-children map from the DAOs and hands it to the adapter on the UI thread. resetGroups
 * then reopens the groups recorded in expandedItems. Progress events patch a single group or child
 * row, while cleanup, unzip and failure events reload everything. Long-pressing a book or one of
 * its assets opens a delete menu whose action removes the asset-user records and files, then
 * reloads.
 */
package com.landeto.cedmobile.view.fragment.downloader

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.AdapterView
import android.widget.ExpandableListView
import android.widget.PopupMenu
import android.widget.RelativeLayout
import androidx.fragment.app.Fragment
import com.landeto.cedmobile.R
import com.landeto.cedmobile.controller.bookdetail.DownloadProgress
import com.landeto.cedmobile.controller.io.net.CEPAssetManager
import com.landeto.cedmobile.events.CEPDownloadFailedEvent
import com.landeto.cedmobile.model.dao.asset.AssetDAO
import com.landeto.cedmobile.model.dao.asset.AssetUserDAO
import com.landeto.cedmobile.model.dao.asset.DeletedAssetUsersDAO
import com.landeto.cedmobile.model.mob.AssetDetailWrapper
import com.landeto.cedmobile.model.mob.CEPAssetVO
import com.landeto.cedmobile.model.mob.TaskCompletedListener
import com.landeto.cedmobile.view.adapter.downloader.DownloadedBooksAdapter
import com.landeto.cedmobile.view.adapter.downloader.rows.AssetDownloadingRowVO
import com.landeto.cedmobile.view.adapter.downloader.rows.BookItemGroupRowVO
import com.landeto.cedmobile.view.adapter.downloader.rows.DownloadedBookGroupRow
import com.landeto.cedmobile.view.adapter.downloader.rows.DownloadedBookItemRow
import com.landeto.cedmobile.view.adapter.downloader.rows.HeaderGroupRowVO
import com.landeto.common.extensions.findFirst
import com.landeto.downloaderlibrary.events.CleanupCompleteEvent
import com.landeto.downloaderlibrary.events.DownloadInProgressEvent
import com.landeto.downloaderlibrary.events.UnzipCompleteEvent
import com.landeto.downloaderlibrary.utils.BusProvider
import com.squareup.otto.Subscribe
import java.util.Vector

class DownloaderFragment : Fragment(R.layout.fragment_downloader) {


    /**
     * Current list content in display order. Group indexes from the list view are mapped back to
     * keys by position, so the iteration order must match what the adapter shows. Null values
     * belong to header rows, which have no children.
     */
    private lateinit var dataSource: Map<DownloadedBookGroupRow, Vector<DownloadedBookItemRow>?>
    /**
     * Assets already fetched by find, keyed by asset id, so repeated progress events for the same
     * download skip the DAO lookup.
     */
    private val cachedAssets = mutableMapOf<String, CEPAssetVO>()
    /**
     * Starts empty; real content arrives through setItems once getDataSource runs.
     */
    private val listAdapter by lazy { DownloadedBooksAdapter(LinkedHashMap<DownloadedBookGroupRow, Vector<DownloadedBookItemRow>?>()) }
    /**
     * Book groups the user has expanded, remembered across reloads so resetGroups can reopen them;
     * header rows are never recorded.
     */
    private val expandedItems: MutableList<DownloadedBookGroupRow> = mutableListOf()

    /**
     * Records a book group when the user expands it, resolving the key by its index in dataSource.
     */
    private val onGroupExpandListener = object : ExpandableListView.OnGroupExpandListener {
        override fun onGroupExpand(i: Int) {
            val book = dataSource.keys.elementAt(i)
            if (book is BookItemGroupRowVO && !expandedItems.contains(book)) {
                expandedItems.add(book)
            }
        }
    }


    /**
     * Forgets a book group when it is collapsed, so the next reload leaves it closed.
     */
    private val onGroupCollapseListener = object : ExpandableListView.OnGroupCollapseListener {
        override fun onGroupCollapse(i: Int) {
            val book = dataSource.keys.elementAt(i)
            if (book is BookItemGroupRowVO && expandedItems.contains(book)) {
                expandedItems.remove(book)
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<ExpandableListView>(R.id.books_expandable_list_view).setAdapter(listAdapter)
        requireView().findViewById<ExpandableListView>(R.id.books_expandable_list_view)
            .setOnGroupExpandListener(
                onGroupExpandListener
            )
        requireView().findViewById<ExpandableListView>(R.id.books_expandable_list_view).setOnGroupCollapseListener(
            onGroupCollapseListener
        )
        // Returning false leaves child taps unconsumed.
        requireView().findViewById<ExpandableListView>(R.id.books_expandable_list_view).setOnChildClickListener { _, _, _, _, _ -> false }
        requireView().findViewById<ExpandableListView>(R.id.books_expandable_list_view)
            .setOnItemLongClickListener(object : AdapterView.OnItemLongClickListener {
                override fun onItemLongClick(
                    adapterView: AdapterView<*>,
                    clickedView: View,
                    position: Int,
                    id: Long
                ): Boolean {

                    // The id is unpacked into group and child indexes. A child index of -1 is
                    // treated as a press on the group row itself, which selects the whole-book
                    // delete path.
                    val groupPosition = ExpandableListView.getPackedPositionGroup(id)
                    val childPosition = ExpandableListView.getPackedPositionChild(id)
                    // Uses the adapter's items, so the group index is resolved against what the
                    // list currently shows.
                    val dataSource = listAdapter.items
                    val book = dataSource.keys.elementAt(groupPosition)
                    showPopUpRemove(book, childPosition, dataSource, clickedView)
                    return true
                }

            })

        // Loads the initial content; this also initialises dataSource, which the group listeners
        // and event handlers read.
        getDataSource()

    }

    override fun onResume() {
        super.onResume()

        // Events are handled only while resumed, so nothing is refreshed while paused; onPause
        // unregisters before the parent call to keep the pair balanced.
        BusProvider.getInstance().bus.register(this)

    }

    override fun onPause() {

        BusProvider.getInstance().bus.unregister(this)

        super.onPause()
    }

    private fun showPopUpRemove(
        book: DownloadedBookGroupRow,
        childPosition: Int,
        items: Map<DownloadedBookGroupRow, Vector<DownloadedBookItemRow>?>,
        view: View
    ) {
        // The two checks are exclusive on childPosition, so at most one menu appears; header rows
        // match neither and show nothing.
        showRemoveAsset(book, childPosition, items, view)
        showRemoveBook(book, childPosition, items, view)
    }

    private fun showRemoveAsset(
        book: DownloadedBookGroupRow,
        childPosition: Int,
        items: Map<DownloadedBookGroupRow, Vector<DownloadedBookItemRow>?>,
        view: View
    ) {
        if (book is BookItemGroupRowVO && childPosition != -1) {
            // childPosition indexes this book's children in the same map the id was resolved
            // against.
            val row = items[book]!![childPosition]
            val popup = PopupMenu(context, view)
            popup.inflate(R.menu.delete_book)
            // Any menu item deletes this single asset, then reloads once the file task reports
            // back.
            popup.setOnMenuItemClickListener {
                getActivity()?.let { activity ->
                    deleteUserAsset(row.assetId, row.bookId, activity) {
                        getDataSource()
                    }
                }
                return@setOnMenuItemClickListener true
            }
            popup.show()
        }
    }

    private fun showRemoveBook(
        book: DownloadedBookGroupRow,
        childPosition: Int,
        items: Map<DownloadedBookGroupRow, Vector<DownloadedBookItemRow>?>,
        view: View
    ) {
        if (book is BookItemGroupRowVO && childPosition == -1) {
            val assets = items[book]
            val popup = PopupMenu(context, view)
            popup.inflate(R.menu.delete_book)
            popup.setOnMenuItemClickListener {
                getActivity()?.let { activity ->
                    assets?.forEach {
                        deleteUserAsset(it.assetId, it.bookId, activity)
                    }
                    val asset = AssetDAO.fetchAssetForBook(book.assetId, book.asset.bookId, activity)
                    deleteUserAsset(asset.getiAtlasAsset().assetID, asset.bookId, activity) {
                        getDataSource()
                    }
                }
                return@setOnMenuItemClickListener true
            }
            popup.show()
        }
    }

    /**
     * Deletes the asset-user records for one asset and, only when that succeeds, removes its files
     * through CEPAssetManager. callback runs after the file task reports back, whatever its
     * Boolean result. If the record deletion returns false, nothing else happens and callback is
     * never invoked.
     */
    fun deleteUserAsset(assetId: String, bookId: String, activity: Activity, callback: (() -> Unit)? = null) {
        val assetVO = AssetDAO.fetchAssetForBook(assetId, bookId, context)
        val assetWrapper = AssetDetailWrapper(assetVO)
        if (AssetUserDAO(activity).deleteAssetUsers(assetId, bookId, activity)) {
            val assets = Vector<AssetDetailWrapper>()
            assets.add(assetWrapper)
            // The wrapper is registered with DownloadProgress as cancelling before the file
            // deletion starts.
            DownloadProgress.getInstance().addCancelingWrapper(assetWrapper)
            CEPAssetManager.deleteAssetsWLib(assets, true, object : TaskCompletedListener<Boolean> {
                override fun onTaskCompleted(taskOutput: Boolean) {
                    Log.d(TAG, "Physical asset file deleted from the device with response : $taskOutput")
                    callback?.invoke()
                }
            })
        }
    }


    //events
    @Subscribe
    fun onDownloadInProgressEvent(event: DownloadInProgressEvent) {

        Log.d(TAG, "onDownloadInProgressEvent $event")

        // The identifier is an asset id. An asset with an empty parentAsset is a book shown as a
        // group row; any other asset is a child of a book.
        val identifier = event.identifier
        context?.let { context ->
            val asset = find(identifier, context)
            if (asset.parentAsset.isEmpty()) {
                // For example, a book whose row shows 40 receiving progressValue 55 gets a fresh
                // group row carrying 55, which takes the old key's place.
                val book = BookItemGroupRowVO(asset).also { it.progress = event.progressValue }
                val items = mutableMapOf<DownloadedBookGroupRow, Vector<DownloadedBookItemRow>?>()
                // The row for this book is rebuilt with the new progress and keeps its children;
                // every other entry is copied in its original order so group
                // indexes stay aligned with the list.
                dataSource.forEach { (key, value) ->
                    if (key == book) items[book] = value else items[key] = value
                }
                dataSource = items
            } else {
                // For a child asset, the parent book's group row is rebuilt from the parent asset
                // and used as the lookup key; the first child matching both asset id and book id
                // is taken.
                val row = find(asset.parentAsset, context)
                    .let { parent ->
                        dataSource[BookItemGroupRowVO(parent)]?.findFirst {
                            it.assetId == identifier && it.bookId == asset.bookId
                        }
                    }

                (row as? AssetDownloadingRowVO)?.progress = event.progressValue
            }
            // The adapter gets the map even when only a child row changed, so the list redraws the
            // new value.
            listAdapter.setItems(dataSource)
        }
    }

    @Subscribe
    fun onCleanupCompleteEvent(event: CleanupCompleteEvent) {
        getDataSource()
    }

    @Subscribe
    fun onUnzipCompleteEvent(event: UnzipCompleteEvent) {
        getDataSource()
    }

    @Subscribe
    fun onCEPDownloadFailedEvent(event: CEPDownloadFailedEvent) {
        getDataSource()
    }


    /**
     * Returns the cached asset when present, else fetches it from AssetDAO. Either way the result
     * is stored, so each id reaches the DAO at most once per fragment instance.
     */
    private fun find(assetId: String, context: Context): CEPAssetVO {

        val value = findInCache(assetId) ?: AssetDAO.fetchAsset(assetId, context)
        cachedAssets[assetId] = value

        return value

    }

    private fun findInCache(assetId: String): CEPAssetVO? {
        return cachedAssets[assetId]
    }

    fun getDataSource() {

        // The DAO queries run on the calling thread; only the adapter and view updates are posted
        // to the UI thread. With no activity attached, dataSource still changes but the views stay
        // as they were.
        dataSource = findAllDownloads()

        activity?.runOnUiThread {
            listAdapter.setItems(dataSource)

            // Switches between the empty-state container and the list depending on whether any
            // group, headers included, was found.
            if (dataSource.isNotEmpty()) {
                requireView().findViewById<RelativeLayout>(R.id.container_no_items).visibility = View.GONE
                requireView().findViewById<ExpandableListView>(R.id.books_expandable_list_view).visibility =
                    View.VISIBLE
            } else {
                requireView().findViewById<RelativeLayout>(R.id.container_no_items).visibility = View.VISIBLE
                requireView().findViewById<ExpandableListView>(R.id.books_expandable_list_view).visibility = View.GONE
            }


            // Runs after setItems so the expand state is applied to the new groups.
            resetGroups()
        }

    }

    /**
     * The group listeners are detached first, because collapsing every group would otherwise
     * remove all entries from expandedItems, and re-expanding would add them again. They are
     * reattached at the end. Remembered groups missing from the new data are simply not expanded.
     */
    private fun resetGroups() {

        //remove callbacks
        requireView().findViewById<ExpandableListView>(R.id.books_expandable_list_view).setOnGroupExpandListener(null)
        requireView().findViewById<ExpandableListView>(R.id.books_expandable_list_view)
            .setOnGroupCollapseListener(
                null
            )

        //collapse
        for (i in 0 until dataSource.keys.count()) {
            // Every group is collapsed first, so expansion left at old indexes does not carry over
            // to different books.
            requireView().findViewById<ExpandableListView>(R.id.books_expandable_list_view)
                .collapseGroup(i)
        }

        //set expanded
        expandedItems.forEachIndexed { index, group ->
            dataSource.asSequence()
                .forEachIndexed { i, entry ->
                    if (entry.key == group) {
                        // A remembered group is matched against the new keys by equality and
                        // expanded at its current index, which may differ from its old one.
                        requireView().findViewById<ExpandableListView>(R.id.books_expandable_list_view).expandGroup(i)
                        return@forEachIndexed
                    }
                }
        }

        //set callbacks
        requireView().findViewById<ExpandableListView>(R.id.books_expandable_list_view)
            .setOnGroupExpandListener(onGroupExpandListener)
        requireView().findViewById<ExpandableListView>(R.id.books_expandable_list_view)
            .setOnGroupCollapseListener(
                onGroupCollapseListener
            )

    }


    /**
     * Returns downloads followed by deleted items, and is empty when the fragment has no context,
     * which getDataSource shows as the empty state. The map from mutableMapOf keeps insertion
     * order, so each header precedes its books.
     */
    private fun findAllDownloads(): MutableMap<DownloadedBookGroupRow, Vector<DownloadedBookItemRow>?> {

        val items = mutableMapOf<DownloadedBookGroupRow, Vector<DownloadedBookItemRow>?>()

        context?.let {
            items.putAll(findDownloads())
            items.putAll(findDeleted())
        }

        return items
    }


    private fun findDownloads(): MutableMap<DownloadedBookGroupRow, Vector<DownloadedBookItemRow>?> {

        val map = mutableMapOf<DownloadedBookGroupRow, Vector<DownloadedBookItemRow>?>()

        context?.let {
            val downloads = AssetUserDAO.fetchAllAssets(it)

            // The header is added only when there is at least one download, so an empty section
            // gets no heading.
            if (downloads.keys.isNotEmpty()) {

                // Header rows map to null because they have no children.
                map[HeaderGroupRowVO(getString(R.string.downloader_title_download))] = null
                map.putAll(downloads)

            }
        }

        return map
    }

    private fun findDeleted(): MutableMap<DownloadedBookGroupRow, Vector<DownloadedBookItemRow>?> {

        val map = mutableMapOf<DownloadedBookGroupRow, Vector<DownloadedBookItemRow>?>()

        context?.let {
            val deleted = DeletedAssetUsersDAO.fetchDeletedDownloadsAssetsUsersWithBooks(it)

            // Same rule as the download section: the deleted-items header appears only when the
            // DAO returned entries.
            if (deleted.values.isNotEmpty()) {
                map[HeaderGroupRowVO(getString(R.string.downloader_title_deleted_items))] = null
                map.putAll(deleted)
            }
        }

        return map
    }

    companion object {
        /**
         * Log tag for the debug messages.
         */
        val TAG: String = this::class.java.simpleName
    }
}
