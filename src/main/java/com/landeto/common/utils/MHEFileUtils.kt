package com.landeto.common.utils

import android.content.Context
import android.content.res.AssetManager
import android.content.res.Resources
import android.text.TextUtils
import com.landeto.common.extensions.readToString
import java.io.File
import java.io.IOException
import java.io.InputStream

/**
 * File-Asset Utils
 */
class MHEFileUtils {
    companion object {
        /**
         * Copies a file from input path to output path
         * @param inputPath Input path
         * @param inputFile Input file
         * @param outputPath Output path
         */
        @JvmStatic
        @Throws(Throwable::class)
        fun copyFile(inputPath: String, inputFile: String, outputPath: String) {
            val input = File(inputPath, inputFile)
            val output = File(outputPath, inputFile)
            // copyTo throws if the output file already exists, because overwrite defaults to
            // false. The file keeps the same name in the output directory.
            input.copyTo(output)
        }

        /**
         * String representation of an asset
         * @param assetName Asset name
         * @param context Application context
         * @return String
         */
        @JvmStatic
        fun assetToString(assetName: String, context: Context): String? {
            return assetToString(assetName, context.assets)
        }

        /**
         * String representation of an asset
         * @param assetName Asset name
         * @param assets Asset manager
         * @return String
         */
        @JvmStatic
        fun assetToString(assetName: String, assets: AssetManager): String? {
            // Only IOException is caught, so a missing asset or read failure gives null and the
            // caller must handle that.
            try {
                val inputStream: InputStream = assets.open(assetName)
                return inputStream.readToString()
            } catch (e: IOException) {
                e.printStackTrace()
            }

            return null
        }

        /**
         * String representation of a raw resource
         * @param rawId Raw resource Id
         * @param context Application context
         * @return String
         */
        @JvmStatic
        fun rawToString(rawId: Int, context: Context): String? {
            return rawToString(rawId, context.resources)
        }

        /**
         * String representation of a raw resource
         * @param rawId Raw resource Id
         * @param resources Resources
         * @return String
         */
        @JvmStatic
        fun rawToString(rawId: Int, resources: Resources): String? {
            try {
                val inputStream: InputStream = resources.openRawResource(rawId)
                return inputStream.readToString()
            } catch (e: Resources.NotFoundException) {
                e.printStackTrace()
            }

            return null
        }

        /**
         * String representation of a file
         * @param file File
         * @return String
         */
        @JvmStatic
        fun fileToString(file: File): String? {
            return try {
                // Decodes the text as UTF-8 by default. A missing or unreadable file gives null.
                file.readText()
            } catch (e: IOException) {
                e.printStackTrace()
                null
            }
        }

        /**
         * Retrieve app root path
         * @param context the application context
         * @return the app root dir
         */
        @JvmStatic
        fun getAppRootDir(context: Context): String {
            val dataDir = context.filesDir
            return dataDir.absolutePath
        }

        /**
         * Get file extension
         * @param filename String
         * @return extension if found, null otherwise
         */
        @JvmStatic
        fun getFileExtension(filename: String): String? {
            if (TextUtils.isEmpty(filename)) {
                return null
            }
            // Get last "." occurrence index
            val dot_ind = filename.lastIndexOf(".")
            // Get last "/" occurrence index
            val slash_ind = filename.lastIndexOf("/")
            // return text after the last "." if any (not including the "."),
            // unless that "." is only part of a directory path
            return if (dot_ind >= 0 && (slash_ind < 0 || slash_ind <= dot_ind)) {
                filename.substring(dot_ind + 1)
            } else null
        }
    }
}
