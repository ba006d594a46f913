package com.landeto.common.analytics

import android.app.Activity

/**
 * Defines metadata for a screen.
 *
 * @property activity the Activity object for the page.
 * @property trackingName (required) the name of the page for tracking purposes.
 * @property descriptor (optional) a descriptor to further differentiate the page.
 * @property overrideClassName (optional) an alternative class name for the page.
 */
data class ScreenView @JvmOverloads constructor(
        val activity: Activity?,
        val trackingName: String,
        val descriptor: String? = null,
        val overrideClassName: String? = null)
