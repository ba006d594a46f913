/*
 * Serves the bundled music-rendering assets from one shared HTTP server on the loopback interface.
 * The first getInstance call creates the server and starts it. Later calls return that same cached
 * server, and their AssetManager argument is ignored. Requests under the music-rendering asset
 * path are streamed from the AssetManager. A missing asset, or a path outside that folder, gets an
 * empty text/plain 404.
 */
package com.landeto.common.server

import android.content.res.AssetManager
import android.util.Log
import java.io.IOException

/**
 * Launches a local device server to host the music rendering scripts
 *
 * @param port the port to host the server on
 */
class MusicRenderWebServer private constructor(port: Int, private val assetManager: AssetManager) :
    MHEWebServer(port) {

    companion object {
        private val TAG = MusicRenderWebServer::class.java.simpleName

        private const val MUSIC_RENDERING_ASSET_PATH = "js/vendor/music-rendering"

        @Volatile
        private var cachedServer: MusicRenderWebServer? = null

        @JvmStatic
        fun getInstance(assetManager: AssetManager): MusicRenderWebServer {
            // The first null check skips locking once the server exists, and the second, inside
            // the lock, keeps two racing threads from both creating a server.
            return cachedServer ?: synchronized(this) {
                cachedServer ?: createServer(assetManager).also {
                    cachedServer = it
                }
            }
        }

        private fun createServer(assetManager: AssetManager): MusicRenderWebServer {
            var result: MusicRenderWebServer? = null
            // The first port whose start() succeeds wins. If every port from 7070 to 64999 fails,
            // result stays null and a RuntimeException is thrown.
            for (portNumber in SERVER_START_PORT until SERVER_END_PORT) {
                try {
                    val server = MusicRenderWebServer(portNumber, assetManager)
                    server.start()
                    Log.d(TAG, "MusicWebServer started on port $portNumber")
                    result = server
                    break
                } catch (e: IOException) {
                    Log.e(
                        TAG,
                        "Tried to start MusicWebServer on port $portNumber but port was taken. Trying another port number."
                    )
                }
            }

            return result
                ?: throw RuntimeException("Could not start the MusicWebServer in the given range of ports.")
        }
    }

    override val url: String
        get() = "${super.url}$MUSIC_RENDERING_ASSET_PATH"

    override fun serve(session: IHTTPSession): Response {
        // Drops the leading slash, since asset paths are relative to the assets root.
        val file = if (session.uri != null) session.uri.substring(1) else ""
        return if (file.isNotEmpty() && file.startsWith(MUSIC_RENDERING_ASSET_PATH)) {
            try {
                // The asset stream is passed to the response as it is, and a failed open falls
                // through to the 404 below.
                Response(Response.Status.OK, getContentTypeForFile(file), assetManager.open(file))
            } catch (e: IOException) {
                Response(Response.Status.NOT_FOUND, "text/plain", "")
            }
        } else {
            Response(Response.Status.NOT_FOUND, "text/plain", "")
        }
    }
}
