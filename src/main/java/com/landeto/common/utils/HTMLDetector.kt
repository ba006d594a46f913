package com.landeto.common.utils

/**
 * The library's name for the reader's HTMLDetector; both tell markup from plain text.
 */
class HTMLDetector {
    companion object {
        /**
         * JvmStatic lets Java callers write HTMLDetector.isHtml(text).
         */
        @JvmStatic
        fun isHtml(text: String?): Boolean =
            com.landeto.ePubReader.android.utils.HTMLDetector.isHtml(text)
    }
}
