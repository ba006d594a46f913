/*
 * Gives annotation screens one shared store. getInstance builds a Firebase-backed manager when
 * none exists or a rebuild was requested, destroying any previous one. Subclasses provide
 * highlights, notes, placemarks and removal. setInstance lets callers swap in their own manager.
 */
package com.landeto.ePubReader.android.annotations.dataMgr;

import com.landeto.ePubReader.android.internal.ReaderPreferencesMgr;
import com.landeto.ePubReader.android.models.AnnotationItem;

import java.util.ArrayList;

public abstract class AnnotationsDataMgr {

    private AnnotationItem.AnnotationType mAnnotationType;

    /**
     * Starts true, so the first getInstance(FIREBASE) call builds the manager.
     */
    private static boolean sShouldReinitialize = true;

    private static AnnotationsDataMgr sInstance;

    public static AnnotationsDataMgr getInstance(DataManagersType type) {

        // A call with any other type never builds anything; it returns whatever is held, possibly
        // null or a manager given to setInstance.
        if ((sInstance == null || sShouldReinitialize) && type == DataManagersType.FIREBASE) {

            destroyInstance();
            sInstance = new FirebaseAnnotationsDataMgr();
            ReaderPreferencesMgr.getInstance().setCurrentDataMngrType(DataManagersType
                    .FIREBASE);
            sShouldReinitialize = false;
        }

        return sInstance;
    }

    public static void reinitialize() {

        // The next getInstance(FIREBASE) call builds a fresh manager; the old instance is destroyed
        // and replaced.
        sShouldReinitialize = true;
    }

    public static void setInstance(AnnotationsDataMgr instance) {

        // The manager being replaced is destroyed before the new one is stored.
        AnnotationsDataMgr.destroyInstance();

        AnnotationsDataMgr.sInstance = instance;
    }

    public static void destroyInstance() {

        if (sInstance != null) {

            sInstance.destroy();
            sInstance = null;
        }
    }

    /**
     * Subclasses read this value to decide which empty-list event to post.
     */
    public AnnotationItem.AnnotationType getAnnotationType() {

        return mAnnotationType;
    }

    public void setAnnotationType(AnnotationItem.AnnotationType mAnnotationType) {

        this.mAnnotationType = mAnnotationType;
    }

    public abstract void reinit();

    public abstract void destroy();

    public abstract ArrayList<AnnotationItem> getHighlights();

    public abstract ArrayList<AnnotationItem> getNotes();

    public abstract ArrayList<AnnotationItem> getPlaceMarks();

    public abstract void removeAnnotation(AnnotationItem item, AnnotationItem
            .AnnotationType annotationType);
}
