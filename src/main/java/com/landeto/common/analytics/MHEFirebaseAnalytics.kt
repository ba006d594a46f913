package com.landeto.common.analytics

import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import com.google.firebase.analytics.FirebaseAnalytics
import java.util.Locale

/**
 * Implementation of the Analytics to track page views and analytical events
 */
class MHEFirebaseAnalytics(context: Context) : Analytics {

	private companion object {
		private const val EVENT_NAME_DELIMITER = "_"
		private val TAG = MHEFirebaseAnalytics::class.java.name
	}

    // used for Firebase Analytics
    private val firebaseAnalytics = FirebaseAnalytics.getInstance(context)

    /**
     * Tracks a page view for a given screen.
     */
    override fun trackView(screenView: ScreenView) {
        // Nothing is logged when the screen has no activity.
        screenView.activity?.let { activity ->

            // screen name composition
            val screenName = StringBuilder(screenView.trackingName)
            // The descriptor is appended only when it is non-null and non-empty, giving e.g.
            // "Library_Recent".
            if (!TextUtils.isEmpty(screenView.descriptor)) {
                screenName.append(EVENT_NAME_DELIMITER).append(screenView.descriptor)
            }

            // set up the Firebase Analytics bundle
            val params = Bundle()
            params.putString(FirebaseAnalytics.Param.SCREEN_NAME,
                    screenName.toString())
            // The class name always comes from the activity; overrideClassName is not read here.
            params.putString(FirebaseAnalytics.Param.SCREEN_CLASS,
                    activity::class.java.simpleName)
            firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, params)

            Log.d(TAG, "trackView: $screenName")
        }
    }

    /**
     * Tracks an analytics event.
     */
    override fun trackEvent(trackedEvent: TrackedEvent) {
        // For category "media player" and action "close media player" the event name is
        // "MediaPlayer_CloseMediaPlayer".
        val qualifiedName = StringBuilder(normalize(trackedEvent.category))
                .append(EVENT_NAME_DELIMITER)
                .append(normalize(trackedEvent.action))

        val params = Bundle()
        trackedEvent.value?.let { value ->
            params.putLong("value", value)
        }

        trackedEvent.label?.let { label ->
            params.putString("label", truncate(label))
        }

        trackedEvent.params?.let { eventParams ->
            for (eventParam in eventParams) {
                // Extra params share the bundle with "value" and "label", so a key of the same
                // name replaces them.
                params.putString(eventParam.key, truncate(eventParam.value))
            }
        }

        firebaseAnalytics.logEvent(qualifiedName.toString(), params)
        Log.d(TAG, "trackEvent: $qualifiedName parameters: $params")
    }

    /**
     * Track a handled (or unhandled) error in the application..
     */
    override fun trackError(trackedError: TrackedError) {
        // Severity is sent as the text "fatal" or "nonfatal", not as a boolean.
        val fatal = if (trackedError.isFatal) "fatal" else "nonfatal"

        val params = Bundle()
        params.putString("error_description", trackedError.errorDescription)
        params.putString("error_severity", fatal)
        firebaseAnalytics.logEvent("Error", params)
        Log.d(TAG, "trackError parameters: $params")
    }

    /**
     * Prepares the field by capitalizing each word.
     * e.g. "Media Video" -> "MediaVideo"
     */
    private fun normalize(value: String): String {
        // Splitting on single spaces leaves empty words for repeated spaces; these become "" and
        // drop out.
        return value.split(" ").joinToString("") { word -> capitalize(word) ?: "" }
    }

    /**
     * Capitalizes a word.
     */
    private fun capitalize(value: String): String? {
        if (TextUtils.isEmpty(value)) {
            return null
        }

        // Later letters are lowercased, so "iOS Quiz" becomes "IosQuiz"; the default locale can
        // change the result, e.g. for Turkish i.
        return if (value.length == 1) {
            value.toUpperCase(Locale.getDefault())
        } else value.substring(0, 1).toUpperCase(Locale.getDefault()) +
                value.substring(1).toLowerCase(Locale.getDefault())
    }

    /**
     * Limits a string parameter value to 100 characters. Applied to all string values
     * before passing them to [com.google.firebase.analytics.FirebaseAnalytics.logEvent].
     */
    private fun truncate(input: String): String {
        // Cuts by UTF-16 units, so "abc" stays "abc" and a 150-character label keeps its first
        // 100.
        return input.substring(0, Math.min(100, input.length))
    }
}
