package com.landeto.ePubReader.android.annotations.core;

import android.util.Log;

import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;
import com.landeto.ePubReader.android.annotations.events.AnnotationsAccessStateDeterminedEvent;
import com.landeto.ePubReader.android.annotations.events.RequestPermissionForAnnotationsMigration;
import com.landeto.ePubReader.android.internal.ReaderCore;
import com.landeto.ePubReader.android.internal.ReaderPreferencesMgr;
import com.landeto.ePubReader.android.models.Book;
import com.landeto.ePubReader.android.models.FirebaseContext;
import com.landeto.ePubReader.android.models.FirebaseContextV2;
import com.landeto.ePubReader.android.models.FirebaseContextV2Stable;
import com.landeto.ePubReader.android.models.LTIContext;
import com.landeto.ePubReader.android.nativeGlue.NativeGlue;
import com.landeto.ePubReader.android.utils.BusProvider;
import com.landeto.ePubReader.android.utils.ConnectionMgr;

import java.util.Map;

/**
 * Decides whether annotations stay usable for the open book and, for a stable-spine book whose v2
 * bucket lacks the migration flag, asks for permission to migrate them.
 */
public class AnnotationsMigrationUtility {

    public static final String V2_STABLE_TAG = "v2-stable";

    public static final String HAS_ANNOTATIONS_BEEN_ALREADY_MIGRATED_FLAG = "annotation_migrated_flag";

    private static boolean isAnnotationsEnabled;

    private static boolean doesNewBookHaveOldAnnotationsWhichNeedMigration;

    public static final String MOCK_OBJECT_KEY = "mock_object_key";

    private Firebase annotationsFireBaseRefForV2Bucket;

    private ValueEventListener annotationSingleValueListener;

    private static final String TAG = AnnotationsMigrationUtility.class.getSimpleName();

    /**
     * Each new instance clears the shared migration-needed flag, so a flag left from an earlier
     * book does not carry over.
     */
    public AnnotationsMigrationUtility() {
        doesNewBookHaveOldAnnotationsWhichNeedMigration = false;
    }

    /**
     * Every early exit posts "enabled" so listeners always get an answer even when the check
     * cannot run.
     */
    public void determineAnnotationsMigrationFlagOnV2Bucket() {

        Book currentBook = ReaderCore.getInstance().getBook();

        if (currentBook == null) {

            sendEvent(true);
            return;
        }

        LTIContext ltiContext = currentBook.getLtiContext();

        if (ltiContext == null) {

            sendEvent(true);
            return;
        }

        if (!ConnectionMgr.getmInstance().isConnected()) {

            sendEvent(true);
            return;
        }

        // Keyed like the migrator stores it: the book identifier joined with the user id.
        if (ReaderPreferencesMgr.getInstance().hasMigratedBookToV2Stable(currentBook
                .getBookIdentifierV2() + ltiContext.getParams().get("user_id"))) {

            sendEvent(true);
            return;
        }

        // Reads the book again from ReaderCore rather than reusing currentBook; both must be the
        // same object for the null check above to cover this call.
        FirebaseContext firebaseContext = ReaderCore.getInstance().getBook().getFirebaseContext();

        // A stable book is redirected to its v2 context, because the migration flag always lives
        // in the v2 bucket.
        if (firebaseContext instanceof FirebaseContextV2Stable) {

            firebaseContext = new FirebaseContextV2(ltiContext, currentBook.getBookIdentifierV2());
        }

        annotationsFireBaseRefForV2Bucket = new Firebase(firebaseContext
                .getAnnotationsURLString());

        annotationsFireBaseRefForV2Bucket.keepSynced(true);

        // No matter whether it's old book or New Book, We shall always perform this operation (Null Op).
        performMockOperationBeforeRead();
    }

    /**
     * This function will perform a null operation (Deletion of a key which don't exist in FireBase) on old book
     * and new book to sync some flag which facilitate migration
     */
    private void performMockOperationBeforeRead() {

        // The remove is done before reading, and the listener is only attached once it completes
        // without error.
        annotationsFireBaseRefForV2Bucket.child(MOCK_OBJECT_KEY).removeValue
                (new Firebase.CompletionListener() {
                    @Override
                    public void onComplete(FirebaseError firebaseError, Firebase firebase) {

                        if (firebaseError == null) {

                            createAndSetValueEventListener();

                        } else {
                            Log.e(TAG, "performMockOperationBeforeRead() received Fire Base " +
                                    "error" + firebaseError.getMessage());
                            sendEvent(true);
                        }
                    }
                });
    }

    /**
     * Attached as a continuous listener, but it is removed after the first callback, so it behaves
     * as a single read.
     */
    private void createAndSetValueEventListener() {

        annotationSingleValueListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {

                handleFireBaseResponse(snapshot);
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {

                sendEvent(true);
                // The shared ref is never nulled, so a later call to
                // determineAnnotationsMigrationFlagOnV2Bucket replaces it.
                clearFireBaseRefAndCancelListener(annotationsFireBaseRefForV2Bucket);
            }
        };

        annotationsFireBaseRefForV2Bucket.addValueEventListener(annotationSingleValueListener);
    }

    /**
     * This function reads the migration flag from the v2 bucket.
     * Here are some backgrounds for the flag
     * a) For Old Book :
     *    There are 2 cases possible based on the flag's value
     *        i) Flag is not set means Annotations are not migrated yet.(Desired state)
     *       ii) Flag is Set means old annotations are already been migrated to New Book(undesired state/User confusions).
     * b) For New Book :
     *    There are 2 cases possible based on the flag's value
     *        i) Flag is not set means Annotations are not migrated yet.(User confusions)
     *       ii) Flag is Set means old Annotations migration is already been performed(Desired state).
     *
     */
    private void handleFireBaseResponse(DataSnapshot dataSnapshot) {

        if (dataSnapshot != null) {

            if (dataSnapshot.hasChildren()) {

                // Unchecked cast; hasChildren() above means the value is a map of child keys.
                Map<String, Object> valueMap = (Map<String, Object>) dataSnapshot.getValue();

                if (!NativeGlue.hasStableSpine(ReaderCore.getInstance().getContainerRef())) {

                    // This is the case of an OLD (v2) book.
                    if (valueMap.containsKey(HAS_ANNOTATIONS_BEEN_ALREADY_MIGRATED_FLAG)) {

                        // An OLD book is not expected to carry the migration flag.
                        Log.e(TAG, "FireBase says Old Book has " +
                                "ANNOTATION_MIGRATED_FLAG!");

                        // Annotations for OLD Book are not available.
                        sendEvent(false);

                    } else {

                        // OLD book without the flag: annotations stay available.
                        sendEvent(true);
                    }

                    // Is a NEW (v2-stable) book.
                } else {

                    if (valueMap.containsKey(HAS_ANNOTATIONS_BEEN_ALREADY_MIGRATED_FLAG)) {

                        // Old annotations data is migrated for a NEW book.
                        Log.e(TAG, "FireBase says New Book has " +
                                "ANNOTATION_MIGRATED_FLAG!");
                        sendEvent(true);

                    } else {

                        // Old annotations data needs to be migrated now (from V2 bucket) for a NEW book.
                        isAnnotationsEnabled = true;
                        doesNewBookHaveOldAnnotationsWhichNeedMigration = true;
                        BusProvider.post(new RequestPermissionForAnnotationsMigration());

                    }
                }

                // Condition where data (DataSnapshot) simply do not have any children .
            } else {

                // An empty bucket holds nothing to migrate, so annotations stay enabled.
                sendEvent(true);
            }

            // Condition where data (DataSnapshot) is null.
        } else {

            sendEvent(true);
        }
        // Runs on every branch, including the migration request, so this listener fires at most
        // once.
        clearFireBaseRefAndCancelListener(annotationsFireBaseRefForV2Bucket);
    }

    private void clearFireBaseRefAndCancelListener(Firebase fireBaseRef) {

        if (fireBaseRef != null) {

            fireBaseRef.removeEventListener(annotationSingleValueListener);
            // Cleared after removal; a second clear call passes null to removeEventListener.
            annotationSingleValueListener = null;
            fireBaseRef.onDisconnect();
        }
    }

    public static boolean isAnnotationsEnabled() {

        return isAnnotationsEnabled;
    }

    public static boolean doesNewBookHaveOldAnnotationsWhichNeedMigration() {

        return doesNewBookHaveOldAnnotationsWhichNeedMigration;
    }

    public static void setDoesNewBookHaveOldAnnotationsWhichNeedMigration
            (boolean doesNewBookHaveOldAnnotationsWhichNeedMigration) {

        AnnotationsMigrationUtility.doesNewBookHaveOldAnnotationsWhichNeedMigration =
                doesNewBookHaveOldAnnotationsWhichNeedMigration;
    }

    /**
     * Records the result in the static flag before posting, so isAnnotationsEnabled() is already
     * current when subscribers run.
     */
    private void sendEvent(boolean isAnnotationsEnabled) {

        AnnotationsMigrationUtility.isAnnotationsEnabled = isAnnotationsEnabled;

        BusProvider.post(new AnnotationsAccessStateDeterminedEvent(isAnnotationsEnabled));
    }
}
