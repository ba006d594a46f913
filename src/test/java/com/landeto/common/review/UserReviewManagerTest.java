/*
 * Checks the threshold rule of UserReviewManager with a threshold of 2 and SharedPreferences
 * storage. One increment is not enough to request a review, and two are. Once the request is
 * handled on the main looper, the manager records that it prompted and refuses further requests.
 * resetCount then clears both the count and the prompted flag. ShadowReviewManagerFactory replaces
 * the Play review factory, and that package is instrumented so the shadow applies.
 */
package com.landeto.common.review;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = ShadowReviewManagerFactory.class,
        instrumentedPackages = "com.google.android.play.core.review")
public class UserReviewManagerTest {

    @Test
    public void asksForAReviewOnceTheCountReachesTheThreshold() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        SharedPreferences preferences = activity.getSharedPreferences("review", Context.MODE_PRIVATE);
        UserReviewManager manager = new UserReviewManager(2, "reader", preferences);

        manager.increment();
        assertFalse(manager.maybeRequestReview(activity));
        manager.increment();
        assertTrue(manager.maybeRequestReview(activity));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(manager.getHasPrompted());

        // asked once only, until the count is reset
        assertFalse(manager.maybeRequestReview(activity));
        manager.resetCount();
        assertEquals(0, manager.getCurrentCount());
        assertFalse(manager.getHasPrompted());
    }
}
