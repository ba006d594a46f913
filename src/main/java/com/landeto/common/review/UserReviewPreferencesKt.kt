/*
 * Stores each namespace's review count and prompted flag under keys built as
 * navigations.<namespace>.count and navigations.<namespace>.hasPrompted. Missing keys read as 0
 * and false, and writes use apply, which saves asynchronously.
 */
package com.landeto.common.review

import android.content.SharedPreferences

private fun getCountKey(namespace: String): String {
    return "${getNavigationsPrefix()}.$namespace.count"
}

private fun getHasPromptedKey(namespace: String): String {
    return "${getNavigationsPrefix()}.$namespace.hasPrompted"
}

fun SharedPreferences.getReviewCount(namespace: String): Int {
    return getInt(getCountKey(namespace), 0)
}


fun SharedPreferences.setReviewCount(namespace: String, value: Int) {
    edit().putInt(getCountKey(namespace), value).apply()
}

/**
 * The key parameter is the namespace, used the same way as in the count accessors.
 */
fun SharedPreferences.hasPrompted(key: String): Boolean {
    return getBoolean(getHasPromptedKey(key), false)
}

fun SharedPreferences.setHasPrompted(key: String, value: Boolean) {
    edit().putBoolean(getHasPromptedKey(key), value).apply()
}

private fun getNavigationsPrefix(): String = "navigations"
