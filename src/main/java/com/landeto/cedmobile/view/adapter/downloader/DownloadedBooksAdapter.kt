/*
 * Feeds an ExpandableListView from a map whose keys are book group rows and whose values are their
 * child item rows. Each view call turns a position into a row, inflates the layout that row names
 * and lets the row bind its own data, so the rows decide how each line looks. setItems replaces
 * the whole map and triggers a redraw.
 */
package com.landeto.cedmobile.view.adapter.downloader

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import com.landeto.cedmobile.view.adapter.downloader.rows.DownloadedBookGroupRow
import com.landeto.cedmobile.view.adapter.downloader.rows.DownloadedBookItemRow
import java.util.Vector

class DownloadedBooksAdapter(val items: MutableMap<DownloadedBookGroupRow, Vector<DownloadedBookItemRow>?>) :
        BaseExpandableListAdapter() {

    override fun getGroup(groupPosition: Int): DownloadedBookGroupRow {
        // Group N is the Nth key in the map's iteration order, and the key array is rebuilt on
        // every call.
        return items.keys.toTypedArray()[groupPosition]
    }

    override fun getGroupId(groupPosition: Int): Long {
        return groupPosition.toLong()
    }

    override fun getGroupView(groupPosition: Int, isExpanded: Boolean, convertView: View?, parent: ViewGroup?): View? {
        val vo = getGroup(groupPosition)
        val view = LayoutInflater.from(parent?.context).inflate(vo.layout(), parent, false)

        vo.fillData(view, isExpanded)

        return view
    }

    override fun hasStableIds(): Boolean {
        // Group and child ids are plain positions, which shift when the map changes, so they are
        // reported as unstable.
        return false
    }

    override fun getChildrenCount(groupPosition: Int): Int {
        // A group with a null child vector reports zero children, so the list never asks getChild
        // for its rows.
        return items[getGroup(groupPosition)]?.size ?: 0
    }

    override fun getChild(groupPosition: Int, childPosition: Int): DownloadedBookItemRow {
        return items[getGroup(groupPosition)]!![childPosition]
    }


    override fun getChildView(groupPosition: Int, childPosition: Int, isLastChild: Boolean, convertView: View?, parent: ViewGroup?): View? {
        val vo = getChild(groupPosition, childPosition)
        val view = LayoutInflater.from(parent?.context).inflate(vo.layout(), parent, false)

        vo.fillData(view)
        return view

    }

    override fun getChildId(groupPosition: Int, childPosition: Int): Long {
        return childPosition.toLong()
    }

    override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean {
        return true
    }

    override fun getGroupCount(): Int {
        return items.keys.size
    }

    fun setItems(items: Map<DownloadedBookGroupRow, Vector<DownloadedBookItemRow>?>?) {
        // This empties and refills the map given to the constructor; a null argument leaves the
        // list empty.
        this.items.clear()
        if (items != null) {
            this.items.putAll(items)
        }
        notifyDataSetChanged()
    }
}
