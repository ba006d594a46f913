/*
 * Group header row for the downloader list: it only writes its title into the header layout's text
 * view, starting with zero time and empty username and asset id.
 */
package com.landeto.cedmobile.view.adapter.downloader.rows

import android.view.View
import android.widget.TextView
import com.landeto.cedmobile.R

class HeaderGroupRowVO(
    val title: String
) : DownloadedBookGroupRow {
    override var timeInMillis: Long? = 0L
    override var username: String? = ""

    override fun fillData(view: View, isExpanded: Boolean) {
        view.findViewById<TextView>(R.id.txt_header).text = title
    }

    override fun layout(): Int = R.layout.list_downloader_header
    override val assetId: String? = ""

}
