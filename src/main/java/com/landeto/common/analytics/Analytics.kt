/*
 * Contract for reporting screen views, events and errors to an analytics backend.
 */
package com.landeto.common.analytics

interface Analytics {
    fun trackView(screenView: ScreenView)
	fun trackEvent(trackedEvent: TrackedEvent)
	fun trackError(trackedError: TrackedError)
}
