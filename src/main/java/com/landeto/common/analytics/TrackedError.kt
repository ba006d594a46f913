package com.landeto.common.analytics

/**
 * Defines metadata for a tracked error.
 *
 * @property errorDescription a detailed description of the error.
 * @property isFatal true if the error was fatal.
 */
data class TrackedError(
        val errorDescription: String,
        val isFatal: Boolean)
