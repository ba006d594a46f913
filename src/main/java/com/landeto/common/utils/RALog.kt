package com.landeto.common.utils

import android.content.Context
import android.util.Log
import java.io.File
import java.io.FileWriter
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Records error log into a text file
 */
class RALog {
    companion object {
        private const val TAG = "RALog"

        /**
         * Appends text string to end of a file
         * @param input text string
         * @param context the application context
         */
        @JvmStatic
        fun append(input: String, context: Context?) {
            if (context != null) {
                // One shared file under internal storage; clear deletes this same path.
                val errorFile = File("${context.filesDir}/ra_crash_error.txt")
                try {
                    // Locale.ROOT keeps the timestamp digits and format the same whatever the
                    // device locale is.
                    val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT)
                    // The true flag appends, so entries build up until clear is called.
                    val fileWriter = FileWriter(errorFile, true)
                    fileWriter.write("${simpleDateFormat.format(Calendar.getInstance().time)} | $input \n")
                    // If write throws, the writer is never closed.
                    fileWriter.close()
                } catch (e: IOException) {
                    Log.w(TAG, e)
                }
            } else {
                // A null context only logs a warning, and the entry is dropped.
                Log.w(TAG, "Invalid context")
            }
        }

        /**
         * Deletes the disk saved log file
         * @param context the application context
         */
        @JvmStatic
        fun clear(context: Context?) {
            if (context != null) {
                // Deletes logs from disk
                Log.w(TAG, "Cleaning RALog persisted file.")
                val errorFile = File("${context.filesDir}/ra_crash_error.txt")
                // The path names a plain file, so this just deletes it. A missing file is ignored.
                errorFile.deleteRecursively()
            }
        }
    }
}
