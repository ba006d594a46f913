package com.landeto.common.analytics

/**
 * Defines metadata for analytics events. All fields up to and including "action" are required.
 * On its own, "category" is meant to describe the "major" functionality being tracked in general
 * terms, and is the next largest bucket after screen. E.g. Media, Quiz, etc. The action is
 * meant to provide more specifics: Play Clicked, Download Started, etc.
 *
 * The category and action are concatenated to make up the name of the event.
 * e.g. "Media Player" presented in a "Close Media Player" action would result in an
 * analytics "event" bearing the name "MediaPlayer_CloseMediaPlayer".
 *
 * @property category the type of screen that contains the action (e.g., "Media Player").
 * @property action action being performed (e.g., "Close Media Player").
 * @property label (optional) a label for additional identification (e.g., "Video Play Bar").
 * @property value (optional) the value of the event if applicable (e.g., video cursor position).
 * @property params (optional) allows you to pass in additional event parameters if desired.
 */
data class TrackedEvent @JvmOverloads constructor(
        val category: String,
        val action: String,
        val label: String? = null,
        val value: Long? = null,
        val params: Map<String, String>? = null)
