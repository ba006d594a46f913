// Stand-in for the Play Store's in-app review service, which a test machine lacks: Play Core's
// ReviewManagerFactory hands out the library's own FakeReviewManager, which answers as the store
// does when it shows no review (the request succeeds, the flow completes, nothing is shown).
package com.landeto.common.review;

import android.content.Context;

import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.review.testing.FakeReviewManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ReviewManagerFactory.class)
public class ShadowReviewManagerFactory {

    @Implementation
    public static ReviewManager create(Context context) {
        return new FakeReviewManager(context);
    }
}
