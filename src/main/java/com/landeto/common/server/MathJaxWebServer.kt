/*
 * Serves the bundled MathJax assets from one shared HTTP server on the loopback interface.
 * getInstance builds that server lazily with double-checked locking. createServer binds it by
 * trying ports upward from SERVER_START_PORT until start() succeeds, so callers always get a
 * running server. Each request path, minus its leading slash, is opened from the AssetManager only
 * when it lies under the MathJax asset path, and every other request gets an empty 404.
 */
package com.landeto.common.server

import android.content.res.AssetManager
import android.util.Log
import java.io.IOException

/**
 * Launches a local device server to host the MathJax scripts
 *
 * @param port the port to host the server on
 */
class MathJaxWebServer private constructor(port: Int, private val assetManager: AssetManager) :
    MHEWebServer(port) {

    companion object {
        private val TAG = MathJaxWebServer::class.java.simpleName

        private const val MATH_JAX_ASSET_PATH = "js/vendor/mathjax"

        /**
         * Volatile so that a server set by one thread is seen fully built by threads that read it
         * outside the lock.
         */
        @Volatile
        private var cachedServer: MathJaxWebServer? = null

        @JvmStatic
        fun getInstance(assetManager: AssetManager): MathJaxWebServer {
            return cachedServer ?: synchronized(this) {
                cachedServer ?: createServer(assetManager).also {
                    cachedServer = it
                }
            }
        }

        private fun createServer(assetManager: AssetManager): MathJaxWebServer {
            var result: MathJaxWebServer? = null
            // The upper bound is exclusive, so ports 7070 through 64999 are tried, and an
            // IOException from start(), such as a taken port, moves on to the next one.
            for (portNumber in SERVER_START_PORT until SERVER_END_PORT) {
                try {
                    val server = MathJaxWebServer(portNumber, assetManager)
                    server.start()
                    Log.d(TAG, "MathJaxWebServer started on port $portNumber")
                    result = server
                    break
                } catch (e: IOException) {
                    Log.d(
                        TAG,
                        "Tried to start MathJaxWebServer on port $portNumber but port was taken. Trying another port number."
                    )
                }
            }

            return result ?: throw RuntimeException("Could not start the MathJaxWebServer in the given range of ports.")
        }
    }

    override val url: String
        get() = "${super.url}$MATH_JAX_ASSET_PATH"

    override fun serve(session: IHTTPSession): Response {
        // A URI of /js/vendor/mathjax/MathJax.js becomes the asset path
        // js/vendor/mathjax/MathJax.js.
        val file = if (session.uri != null) session.uri.substring(1) else ""
        return if (file.isNotEmpty() && file.startsWith(MATH_JAX_ASSET_PATH)) {
            try {
                Response(Response.Status.OK, getContentTypeForFile(file), assetManager.open(file))
            } catch (e: IOException) {
                Response(Response.Status.NOT_FOUND, "text/plain", "")
            }
        } else {
            Response(Response.Status.NOT_FOUND, "text/plain", "")
        }
    }
}
