package com.landeto.common.server

import android.util.Log
import com.landeto.common.utils.MHEFileUtils
import fi.iki.elonen.NanoHTTPD
import java.io.IOException

/**
 * Launches a local device server
 *
 * @param port the port to host the server on
 */
abstract class MHEWebServer(port: Int) :
    // Reached only through LOCAL_HOST, so it listens on the loopback interface alone.
    NanoHTTPD("localhost", port) {

    companion object {
        private val TAG = MHEWebServer::class.java.simpleName
        const val LOCAL_HOST = "http://localhost:"
        /**
         * Port scans in subclasses run from SERVER_START_PORT up to, but not including,
         * SERVER_END_PORT.
         */
        const val SERVER_START_PORT = 7070
        const val SERVER_END_PORT = 65000

        /**
         * Returns the content type based on the extension
         */
        @JvmStatic
        fun getContentType(fileExtension: String?): String {
            // Matching is exact and case-sensitive, so "PNG", an extension with a leading dot,
            // null or any unlisted extension all fall back to application/octet-stream.
            return when (fileExtension) {
                "aac" -> "audio/x-aac"
                "aif" -> "audio/x-aiff"
                "bmp" -> "image/bmp"
                "css" -> "text/css"
                "gif" -> "image/gif"
                "html" -> "text/html"
                "ico" -> "image/x-icon"
                "jpeg", "jpg" -> "image/jpeg"
                "js" -> "application/javascript"
                "json" -> "application/json"
                "mid" -> "audio/midi"
                "mp4a" -> "audio/mp4"
                "mp4" -> "application/mp4"
                "mpga" -> "audio/mpeg"
                "png" -> "image/png"
                "rgb" -> "image/x-rgb"
                "svg" -> "image/svg+xml"
                "tiff" -> "image/tiff"
                "wav" -> "audio/x-wav"
                "xhtml" -> "application/xhtml+xml"
                else -> "application/octet-stream"
            }
        }

        @JvmStatic
        fun getContentTypeForExtension(fileExtension: String): String = getContentType(fileExtension)

        /**
         * Returns the content type for a specific file
         */
        @JvmStatic
        fun getContentTypeForFile(filePath: String): String {
            // The type is chosen from the extension alone and the file itself is never read, so a
            // path with no extension is served as application/octet-stream.
            val fileExtension = MHEFileUtils.getFileExtension(filePath)
            return getContentType(fileExtension)
        }
    }

    /**
     * Returns the localhost URL of the server
     *
     * @return the url in which the server is listening
     */
    open val url: String
        get() = "$LOCAL_HOST$listeningPort/"

    /**
     * Each subclass decides which URIs it answers; every request to this server goes through here.
     */
    abstract override fun serve(session: IHTTPSession): Response

    /**
     * Launches the local device server
     */
    fun startServer() {
        try {
            // The isAlive guard makes repeated calls harmless, since start() on a running server
            // would try to bind the port again.
            if (!isAlive) {
                start()
                Log.d(TAG, "Instantiating the server on port $listeningPort")
            }
        } catch (e: IOException) {
            Log.e(TAG, "Failed to start the server on port $listeningPort", e)
            e.printStackTrace()
        }
    }

    /**
     * Stops the local device server
     */
    fun stopServer() {
        // Stopping a server that is not running is skipped, so this can be called more than once.
        if (isAlive) {
            Log.d(TAG, "Stopping the server on port $listeningPort")
            stop()
        }
    }
}
