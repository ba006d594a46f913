/*
 * Keeps a per-namespace counter and a prompted flag in SharedPreferences, and uses them to decide
 * when to ask for a review. Callers bump the counter with increment, then call maybeRequestReview
 * from an Activity. A prompt starts only when the flag is false and the count has reached the
 * threshold. On API 21 and later the Play in-app review flow runs; below that an AlertDialog links
 * to the Play Store. resetCount clears both values so the cycle can start again.
 */
package com.landeto.common.review

import android.app.Activity
import android.app.AlertDialog
import android.content.SharedPreferences
import android.os.Build
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.android.play.core.tasks.OnCompleteListener
import com.google.android.play.core.tasks.Task
import com.landeto.common.R
import com.landeto.common.utils.MHEAppUtils

/**
 * This class handles incrementing (see: [increment]), resetting (see: [resetCount]), and possibly triggering
 * the Rate Dialog to show ([maybeRequestReview]).
 */
open class UserReviewManager(
    private val threshold: Int,
    private val namespace: String,
    private val sharedPreferences: SharedPreferences
) {
    /**
     * Every read and write goes straight to preferences, so increment is a read-modify-write: a
     * stored 4 becomes 5.
     */
    var currentCount: Int
        get() = sharedPreferences.getReviewCount(namespace)
        private set(value) {
            sharedPreferences.setReviewCount(namespace, value)
        }

    var hasPrompted: Boolean
        get() = sharedPreferences.hasPrompted(namespace)
        private set(value) {
            sharedPreferences.setHasPrompted(namespace, value)
        }

    var appName: String? = null

    fun increment() {
        currentCount += 1
    }

    fun resetCount() {
        currentCount = 0
        hasPrompted = false
    }

    /**
     * With threshold 5, a count of 5 and the flag false, this returns true. True means a prompt
     * was started, not that the user saw or finished it.
     */
    fun maybeRequestReview(activity: Activity): Boolean {
        if (hasPrompted.not() && (currentCount >= threshold)) {
            showRequestReview(activity)
            return true
        }
        return false
    }

    private fun showRequestReview(activity: Activity) {
        // In-app review on API 21+, otherwise a dialog leading to the Play Store
        if (Build.VERSION.SDK_INT >= 21) {
            showInAppReview(activity)
        } else {
            showPlayStoreReviewDialog(activity)
        }
    }

    /**
     * The title uses appName when it is set, and otherwise falls back to MHEAppUtils.getAppName.
     */
    private fun showPlayStoreReviewDialog(activity: Activity) {
        AlertDialog.Builder(activity)
            .setTitle(activity.getString(R.string.review_dialog_title_format, appName ?: MHEAppUtils.getAppName(activity)))
            .setMessage(R.string.review_dialog_body)
            .setPositiveButton(R.string.review_dialog_positive) { dialog, _ ->
                dialog.dismiss()
                // The negative button leaves hasPrompted false, so while the count stays at or
                // above the threshold, the next maybeRequestReview shows this dialog again.
                hasPrompted = true
                MHEAppUtils.openPlayStore(activity)
            }
            .setNegativeButton(R.string.review_dialog_negative, null)
            .show()
    }

    private fun showInAppReview(activity: Activity) {
        // The flag is set before the request, so a failed request is not retried until resetCount
        // clears it.
        hasPrompted = true

        val manager = ReviewManagerFactory.create(activity)
        val request = manager.requestReviewFlow()
        request.addOnCompleteListener(
            OnCompleteListener<ReviewInfo> { task ->
                if (task.isSuccessful) {
                    // We can get the ReviewInfo object
                    val reviewInfo = task.result
                    val flow = manager.launchReviewFlow(activity, reviewInfo)
                    flow.addOnCompleteListener { _: Task<Void?>? ->
                        // The flow has finished; the app flow continues regardless of the result.
                    }
                }
            })
    }
}
