/*
 * Declares a serializable system UI visibility listener that can force, release, query, show and
 * hide full screen mode.
 */
package com.landeto.common.view

import android.view.View
import java.io.Serializable

interface FullScreenViewToggler : View.OnSystemUiVisibilityChangeListener, Serializable {
    fun forceFullscreen()
    fun allowFullscreenTransitions()
    fun isFullScreen(): Boolean
    fun hideFullScreenUI()
    fun showFullScreenUI()
}
