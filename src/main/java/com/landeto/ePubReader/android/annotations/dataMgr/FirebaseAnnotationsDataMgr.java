/*
 * Mirrors the current book's annotations bucket into a local list. A Firebase value listener runs
 * on every change: it rebuilds the list through onNewData, resolving each page key to a spine
 * position and chapter title, then posts either OnEmptyAnnotations or OnNewAnnotationsEvent on the
 * bus. The getters filter that list by kind and rebuild the connection through reinit after
 * destroy. removeAnnotation reads the bucket once and deletes either the whole entry or only one
 * field, depending on what else the entry holds.
 */
package com.landeto.ePubReader.android.annotations.dataMgr;

import android.text.TextUtils;
import android.util.Log;

import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;
import com.landeto.ePubReader.android.annotations.core.AnnotationsMigrationUtility;
import com.landeto.ePubReader.android.events.OnEmptyAnnotations;
import com.landeto.ePubReader.android.events.OnNewAnnotationsEvent;
import com.landeto.ePubReader.android.internal.ReaderCore;
import com.landeto.ePubReader.android.models.AnnotationItem;
import com.landeto.ePubReader.android.nativeGlue.NativeGlue;
import com.landeto.ePubReader.android.nativeGlue.SafeNative;
import com.landeto.ePubReader.android.utils.BusProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class FirebaseAnnotationsDataMgr extends AnnotationsDataMgr {

    private final static String TAG = FirebaseAnnotationsDataMgr.class.getSimpleName();

    /**
     * Kept so that destroy can detach the same listener that was attached.
     */
    private ValueEventListener mFireBaseEventsListener;

    /**
     * onNewData clears and refills this same list and returns it, so the list keeps its identity
     * across updates unless setData replaces it.
     */
    private ArrayList<AnnotationItem> mData;

    private Firebase mFireBaseRef;

    /**
     * Constructor to initialize the container and firebase
     */
    public FirebaseAnnotationsDataMgr() {

        // A current book with a Firebase context must already be loaded in ReaderCore, because
        // reinit reads its URL at once.
        reinit();
    }

    public void reinit() {

        this.mData = new ArrayList<>();

        initializeFirebase();
    }

    private void initializeFirebase() {

        // The bucket follows the book that ReaderCore holds at construction or at reinit, not any
        // book opened later.
        String mFireBaseBaseURL = ReaderCore.getInstance().getBook()
                .getFirebaseContext().getAnnotationsURLString();

        mFireBaseRef = new Firebase(mFireBaseBaseURL +"");

        mFireBaseRef.keepSynced(true);

        // Emptiness checks run in order: first the whole book or list, then only the currently
        // selected annotation type.
        mFireBaseEventsListener = new ValueEventListener() {

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                synchronized (this) {

                    FirebaseAnnotationsDataMgr.this.mData = FirebaseAnnotationsDataMgr.this
                            .onNewData(dataSnapshot);
                }

                // Posted whenever there is nothing to show for the requested annotation type.
                final OnEmptyAnnotations onEmptyAnnotations = new OnEmptyAnnotations(null);

                // Both a book with no available chapter and an empty list post the event with a
                // null type, whatever type is selected.
                if (!ReaderCore.getInstance().getBook().isAnyChapterAvailable()
                        || FirebaseAnnotationsDataMgr.this.mData.isEmpty()) {

                    BusProvider.post(onEmptyAnnotations);

                } else if (AnnotationItem.AnnotationType.HIGHLIGHT == FirebaseAnnotationsDataMgr
                        .this.getAnnotationType() && FirebaseAnnotationsDataMgr.this.getHighlights()
                        .isEmpty()) {

                    // Example: with NOTE selected and a list holding only two highlights, the NOTE
                    // branch posts the typed empty event.
                    onEmptyAnnotations.setAnnotationType(AnnotationItem.AnnotationType.HIGHLIGHT);
                    BusProvider.post(onEmptyAnnotations);

                } else if(AnnotationItem.AnnotationType.NOTE == FirebaseAnnotationsDataMgr.this
                        .getAnnotationType() && FirebaseAnnotationsDataMgr.this.getNotes()
                        .isEmpty()) {

                    onEmptyAnnotations.setAnnotationType(AnnotationItem.AnnotationType.NOTE);
                    BusProvider.post(onEmptyAnnotations);

                } else if(AnnotationItem.AnnotationType.PLACEMARK == FirebaseAnnotationsDataMgr
                        .this.getAnnotationType() && FirebaseAnnotationsDataMgr.this.getPlaceMarks()
                        .isEmpty()) {

                    onEmptyAnnotations.setAnnotationType(AnnotationItem.AnnotationType.PLACEMARK);

                    BusProvider.post(onEmptyAnnotations);
                } else {

                    // The full list is posted, not just the selected type; this branch is reached
                    // when no type is selected or the selected type has items.
                    BusProvider.post(new OnNewAnnotationsEvent(FirebaseAnnotationsDataMgr
                            .this.mData));
                }
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {

                // A non-null error is only logged, so subscribers get no event in that case.
                if (null != firebaseError) {

                    Log.e(TAG, "onCancelled: " + firebaseError.toString());
                } else {

                    Log.e(TAG, "onCancelled: invoked with a null firebaseError");

                    BusProvider.post(new OnEmptyAnnotations(null));
                }
            }
        };

        // Attaching the listener starts the first load; later remote or local changes fire it
        // again.
        mFireBaseRef.addValueEventListener(mFireBaseEventsListener);
    }

    /**
     * A null ref after this call is the signal that makes the getters call reinit.
     */
    public void destroy() {

        if (mFireBaseRef != null) {

            mFireBaseRef.removeEventListener(mFireBaseEventsListener);

            mFireBaseRef.onDisconnect();

            mFireBaseRef = null;
        }

        mFireBaseEventsListener = null;

        this.mData.clear();
    }

    /**
     * Rebuilds the list from a full bucket snapshot whose children are pages keyed by location,
     * each holding annotations keyed by HTML id. A null snapshot leaves the list as it is.
     */
    public ArrayList<AnnotationItem> onNewData(DataSnapshot dataSnapshot) {

        if (dataSnapshot != null) {

            mData.clear();

            long containerRef = ReaderCore.getInstance().getContainerRef();

            for (DataSnapshot pageAnnotations : dataSnapshot.getChildren()) {

                String annotationSourceIdentifier = pageAnnotations.getKey();

                // An empty key ends the walk, so pages after it are not read.
                if (TextUtils.isEmpty(annotationSourceIdentifier)) {

                    // An empty page key stops parsing; the items collected so far are returned.
                    return mData;
                }

                long cfiPosition;

                // Annotation -> v2 book.
                if (!NativeGlue.hasStableSpine(ReaderCore.getInstance().getContainerRef())) {

                    // Older books: the page key is resolved directly into a position.
                    cfiPosition = NativeGlue.getCFIFromSpineId(containerRef,
                            annotationSourceIdentifier);

                } else {

                    if (AnnotationsMigrationUtility.doesNewBookHaveOldAnnotationsWhichNeedMigration()) {

                        // Data not yet migrated still uses old location keys, so they are mapped
                        // to spine ids first.
                        String spineId = NativeGlue.getSpineIdFromSpineIdRef(containerRef, annotationSourceIdentifier);

                        cfiPosition = NativeGlue.createCFIFromStableSpine(containerRef, spineId);

                    } else {

                        cfiPosition = NativeGlue.createCFIFromStableSpine(containerRef,
                                annotationSourceIdentifier);
                    }
                }

                // A zero position means the key could not be resolved; the page is skipped.
                if (cfiPosition == 0) {

                    // This is the inherited static method: it does not reload this manager but
                    // makes the next getInstance(FIREBASE) build a new one.
                    reinitialize();

                    continue;
                }

                try {

                    // Spine index and chapter title are computed once per page and shared by every
                    // annotation on it.
                    int spineIndex = SafeNative.getSpineFromCfi(cfiPosition);

                    int pkgIndex = NativeGlue.getPkgIndexForLocation(containerRef,
                            cfiPosition);

                    String chapterTitle = ReaderCore.getInstance().getBook()
                            .getDataSrc(pkgIndex).getDataSrcTitle();

                    for (DataSnapshot annotation : pageAnnotations.getChildren()) {
                        Map<String, Object> map = (Map<String, Object>) annotation.getValue();

                        AnnotationItem item = new AnnotationItem(map);

                        item.setAnnotationHtmlId(annotation.getKey());

                        item.setSpineIndex(spineIndex);

                        item.setChapterTitle(chapterTitle);

                        mData.add(item);
                    }

                } catch (NullPointerException nPEx) {

                    // A null value met on a page drops its remaining annotations; items added
                    // before it stay in the list.
                    Log.e(TAG, "Error loading data... Null value found. ", nPEx);
                }
            }
        }

        return mData;
    }

    /**
     * Returns a new list, so callers may change it freely. An item can also appear in the notes or
     * placemark lists, since each check is separate.
     */
    public ArrayList<AnnotationItem> getHighlights() {

        if (mFireBaseRef == null) {

            this.reinit();
        }

        ArrayList<AnnotationItem> highlightItems = new ArrayList<>();

        synchronized (this) {

            for (AnnotationItem item : mData) {

                if (item.isHighlight()) {

                    highlightItems.add(item);
                }
            }
        }

        return highlightItems;
    }

    public ArrayList<AnnotationItem> getNotes() {

        if (mFireBaseRef == null) {

            this.reinit();
        }

        ArrayList<AnnotationItem> notesItems = new ArrayList<>();

        synchronized (this) {

            for (AnnotationItem item : mData) {

                if (item.hasNote()) {

                    notesItems.add(item);
                }
            }
        }

        return notesItems;
    }

    public ArrayList<AnnotationItem> getPlaceMarks() {

        if (mFireBaseRef == null) {

            this.reinit();
        }

        ArrayList<AnnotationItem> marks = new ArrayList<>();

        synchronized (this) {

            for (AnnotationItem item : mData) {

                if (item.hasPlaceMark()) {

                    marks.add(item);
                }
            }
        }

        return marks;
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<AnnotationItem> getData() {

        return mData;
    }

    /**
     * A null argument empties the current list; any other list becomes the store itself.
     */
    public void setData(ArrayList<AnnotationItem> data) {

        if (data == null) {

            mData.clear();

        } else {

            mData = data;
        }
    }

    /**
     * An empty list returns false, not true. Otherwise the id is new only if no item has an equal
     * id; two null ids count as equal.
     */
    public boolean isAnnotationItemNew(String annotationHtmlId) {

        boolean isNewItem = false;

        if (!mData.isEmpty()) {

            isNewItem = true;

            for (AnnotationItem existingItem : mData) {

                if (TextUtils.equals(existingItem.getAnnotationHtmlId(), annotationHtmlId)) {

                    isNewItem = false;
                    break;
                }
            }
        }

        return isNewItem;
    }

    /**
     * Reads the bucket once and finds the entry by comparing every annotation key under every page
     * with the item's HTML id, ignoring case.
     */
    @Override
    public void removeAnnotation(final AnnotationItem deletingItem, final AnnotationItem.AnnotationType type) {

        this.mFireBaseRef.addListenerForSingleValueEvent(new ValueEventListener() {

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                for (DataSnapshot dataSnapshotChild : dataSnapshot.getChildren()) {

                    for (DataSnapshot dataSnapshotChapter : dataSnapshotChild.getChildren()) {

                        if (dataSnapshotChapter.getKey().equalsIgnoreCase(deletingItem.getAnnotationHtmlId())) {

                            // The highlight value is compared as text with "true", ignoring case.
                            boolean isHighLight = dataSnapshotChapter.child("highlight")
                                    .getValue().toString().equalsIgnoreCase("true");

                            boolean hasPlaceMark = dataSnapshotChapter.hasChild("placemarkText");

                            boolean hasNote = dataSnapshotChapter.hasChild("note");

                            // Only the requested kind is removed while another kind remains:
                            // deleting NOTE from an entry with a highlight removes just "note". An
                            // entry holding nothing else is deleted whole. HIGHLIGHT is cleared by
                            // setting false, not by removing the field.
                            switch (type) {

                                case HIGHLIGHT:

                                    if (hasNote || hasPlaceMark) {
                                        dataSnapshotChapter.child("highlight").getRef().setValue(false);
                                    } else {
                                        dataSnapshotChapter.getRef().removeValue();
                                    }

                                    break;

                                case PLACEMARK:

                                    if (isHighLight || hasNote) {
                                        dataSnapshotChapter.child("placemarkText").getRef().removeValue();
                                    } else {
                                        dataSnapshotChapter.getRef().removeValue();
                                    }

                                    break;

                                case NOTE:

                                    if (isHighLight || hasPlaceMark) {
                                        dataSnapshotChapter.child("note").getRef().removeValue();
                                    } else {
                                        dataSnapshotChapter.getRef().removeValue();
                                    }

                                    break;
                            }
                        }
                    }
                }
            }

            // A cancelled read removes nothing and posts no event.
            @Override
            public void onCancelled(FirebaseError firebaseError) {

            }
        });

    }
}
