/*
 * Returns a date formatter that follows the device's locale and the user's date-order setting.
 */
package com.landeto.common.utils

import android.content.Context
import java.text.DateFormat

class MHEDateUtils {
    companion object {
        /**
         * Retrieves the system's preferred date formatter
         */
        @JvmStatic
        fun getSystemFormatter(context: Context): DateFormat {
            // The platform helper reads these settings from the given context on each call.
            return android.text.format.DateFormat.getDateFormat(context)
        }
    }
}
