/*
 * Copies a book's annotations from its older bucket into its stable-spine bucket. The constructor
 * builds Firebase refs for both buckets from the same LTI context and book id. performMigrations
 * listens on the old bucket and walks each snapshot page by page through movePage, which turns the
 * page key into a spine id, rewrites each annotation's cfi through getSanitizedCFIString and
 * writes the annotation into the new bucket. Only when no page fails is the old bucket emptied,
 * stamped with the migrated flag and recorded in preferences; in every outcome both refs are then
 * released, so an instance serves one migration run.
 */
package com.landeto.ePubReader.android.annotations.core;

import android.text.TextUtils;
import android.util.Log;

import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;
import com.landeto.ePubReader.android.internal.ReaderCore;
import com.landeto.ePubReader.android.internal.ReaderPreferencesMgr;
import com.landeto.ePubReader.android.models.Book;
import com.landeto.ePubReader.android.models.FirebaseContextV2;
import com.landeto.ePubReader.android.models.FirebaseContextV2Stable;
import com.landeto.ePubReader.android.models.LTIContext;
import com.landeto.ePubReader.android.nativeGlue.NativeGlue;

import java.util.Map;

public class AnnotationsMigratorToV2Stable {

    private String userID;

    private String bookIdV2;

    private Firebase oldFirebase;

    private Firebase newFirebase;

    private ValueEventListener v2BucketValueEventListener;

    /**
     * Shared by the listener and movePage: it is reset at the start of each snapshot, set by any
     * page that fails, and read once all pages have been walked.
     */
    private boolean hasCopyFailed;

    private static final String TAG = AnnotationsMigratorToV2Stable.class.getSimpleName();

    private static final String CFI_TAG = "cfi";

    public AnnotationsMigratorToV2Stable(LTIContext ltiContext, Book book) {

        bookIdV2 = book.getBookIdentifierV2();

        // Without a context or a user_id key, userID stays null, and the preference key built at
        // the end becomes the book id followed by the text "null".
        if (ltiContext != null &&  ltiContext.getParams().containsKey("user_id")) {

            userID = ltiContext.getParams().get("user_id");
        }

        // Both contexts are built from identical inputs; the V2 context locates the source bucket
        // and the V2Stable context locates the target bucket.
        FirebaseContextV2 oldFirebaseContext = new FirebaseContextV2(ltiContext, bookIdV2);
        FirebaseContextV2Stable newFirebaseContext = new FirebaseContextV2Stable(ltiContext, bookIdV2);

        // Old Firebase ref
        oldFirebase = new Firebase(oldFirebaseContext.getAnnotationsURLString());
        // Keeps the local cache of each bucket synced with the server while the migration runs.
        oldFirebase.keepSynced(true);

        // New Firebase ref
        newFirebase = new Firebase(newFirebaseContext.getAnnotationsURLString());
        newFirebase.keepSynced(true);
    }

    /**
     * Moves one page: the page key is a location that must resolve to a spine id in the open
     * container, or the whole page is skipped and the run is marked failed.
     */
    private void movePage(DataSnapshot pageSnapShot) {

        try {
            String location = pageSnapShot.getKey();
            String spineId = NativeGlue.getSpineIdFromSpineIdRef(ReaderCore
                    .getInstance().getContainerRef(), location);

            if (spineId == null) {

                Log.e("AnnotationMigrator", "Failed to convert location to spineID");
                hasCopyFailed = true;
                return;
            }

            // Loop thru each annotation
            for (DataSnapshot annotationSnapShot : pageSnapShot.getChildren()) {

                // A value that is not a map throws ClassCastException, which is caught below. Each
                // map, with all fields other than cfi unchanged, is stored at
                // spineId/annotationKey, so annotations are regrouped under spine ids instead of
                // old location keys.
                Map<String, Object> annotationMap = (Map<String, Object>) annotationSnapShot.getValue();

                // Normalize the CFI
                if (null != annotationMap && !annotationMap.isEmpty() && annotationMap.containsKey(CFI_TAG)) {

                    String oldCfi = (String) annotationMap.get(CFI_TAG);

                    // For example, with spine id s1, "/6/4!/4/2:3" becomes "/6/4[s1]!/4/2:3".
                    String newCFI = getSanitizedCFIString(oldCfi, spineId);

                    annotationMap.put(CFI_TAG, newCFI);
                }

                // Save in new bucket
                newFirebase.child(spineId + "/" + annotationSnapShot.getKey()).setValue(annotationMap);
            }

        } catch (Exception e) {

            // Annotations of this page already written before the exception stay in the new
            // bucket.
            Log.e("AnnotationMigrator", "Encountered Error: " +e);
            hasCopyFailed = true;
        }
    }

    /**
     * Returns null for a null or empty cfi. Otherwise it puts the spine id into the bracket of the
     * part before the first "!" and leaves the rest untouched.
     */
    private String getSanitizedCFIString(String oldCFI, String spineId) {

        if (TextUtils.isEmpty(oldCFI)) {

            return null;
        }

        StringBuilder stringBuilder = new StringBuilder();

        // Divide string into 2 parts, one before the first ! and another starting at it
        int bangIndex = oldCFI.indexOf("!");

        // A cfi without "!" is returned as it stands.
        if (bangIndex < 0) {

            return oldCFI;
        }

        String beforeBang = oldCFI.substring(0, bangIndex);
        String afterBang = oldCFI.substring(bangIndex);

        // If it does have spineId inside []
        if (beforeBang.contains("[") && beforeBang.contains("]")) {

            //Regex in () for SpineId in CFI
            String result = beforeBang.replaceAll("(?<=\\[)(.*?)(?=\\])", spineId);
            // Every bracketed text before the "!" is replaced, including an empty one:
            // "/6/4[old]!/2" with s1 becomes "/6/4[s1]!/2".
            stringBuilder.append(result);
            stringBuilder.append(afterBang);

        } else {

            // It doesnt have spineId !
            stringBuilder.append(beforeBang);
            // With no brackets, the bracketed spine id is inserted just before the "!".
            stringBuilder.append("[");
            stringBuilder.append(spineId);
            stringBuilder.append("]");
            stringBuilder.append(afterBang);
        }

        return stringBuilder.toString();
    }

    /**
     * The listener fires with the old bucket's full contents. Each page child is copied before any
     * cleanup is decided.
     */
    public void performMigrations() {

        v2BucketValueEventListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                hasCopyFailed = false;

                for (DataSnapshot pageSnapShot : dataSnapshot.getChildren()) {

                    movePage(pageSnapShot);
                }

                // Keep the old bucket and the migration status untouched if any page was not copied
                if (hasCopyFailed) {

                    // On failure, the old bucket, the static migration flag and the preferences
                    // are left as they were, so the migration can be detected again later.
                    Log.e(TAG, "Some annotations could not be copied; old bucket kept");
                    clearFireBaseRefsAndListeners();
                    return;
                }

                // Delete old annotations
                oldFirebase.removeValue();

                // Leave a Memento on old Bucket
                oldFirebase.child(AnnotationsMigrationUtility
                        .HAS_ANNOTATIONS_BEEN_ALREADY_MIGRATED_FLAG).setValue
                        (AnnotationsMigrationUtility.V2_STABLE_TAG);

                // Clearing this flag makes FirebaseAnnotationsDataMgr resolve stable-spine page
                // keys directly instead of converting them from old locations.
                AnnotationsMigrationUtility.setDoesNewBookHaveOldAnnotationsWhichNeedMigration
                        (false);

                clearFireBaseRefsAndListeners();

                // Update Book Migration status in sharedPreferences
                String bookIdUserIdPair = bookIdV2 + userID;

                // This is the same book-plus-user key that AnnotationsMigrationUtility checks
                // before reading the old bucket, so later checks stop at once.
                ReaderPreferencesMgr.getInstance().setHasMigratedBookToV2Stable(bookIdUserIdPair);
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {

                // A cancelled read copies nothing and deletes nothing.
                Log.e(TAG, "Received Fire base error : " + firebaseError.getMessage());
                clearFireBaseRefsAndListeners();
            }
        };

        oldFirebase.addValueEventListener(v2BucketValueEventListener);
    }

    /**
     * Detaches the listener and nulls both refs, which is why performMigrations cannot run again
     * on the same instance.
     */
    private void clearFireBaseRefsAndListeners() {

        if (oldFirebase != null) {

            oldFirebase.removeEventListener(v2BucketValueEventListener);
            v2BucketValueEventListener = null;
            oldFirebase.onDisconnect();
            oldFirebase = null;
        }

        if (newFirebase != null) {

            newFirebase.onDisconnect();
            newFirebase = null;
        }
    }
}
