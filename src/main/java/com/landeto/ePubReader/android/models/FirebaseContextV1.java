/*
 * Version 1 path layout: annotations sit under annotations/book/user, page annotations are keyed
 * by spine number, state sits under state/book/user/location, and there is no widget data path.
 */
package com.landeto.ePubReader.android.models;

import android.text.TextUtils;

import com.landeto.ePubReader.android.nativeGlue.SafeNative;

public class FirebaseContextV1 extends FirebaseContext{

    private static final String TAG = "FirebaseContextV1";

    public FirebaseContextV1(LTIContext ltiContext, String bookId){
        super(ltiContext, bookId);
    }

    /**
     * Segments are joined with "/", as in base/annotations/book1/user:42.
     */
    public String getAnnotationsURLString(){
        FBAuthFields authFields = getAuthFields();

        return TextUtils.join("/", new String[]{getUrl(), sanitizePathValue("annotations"),
            sanitizePathValue(authFields.getContext_id()), sanitizePathValue(authFields.getUid())});
    }

    /*
        Annotations of a page are keyed by its spine index.
     */
    public String getAnnotationsPageURLStringForLocation(long cfi) {
        // Spine 3 appends "/3" to the annotations path.
        int spineNum = SafeNative.getSpineFromCfi(cfi);
        return getAnnotationsURLString() + "/" + sanitizePathValue(String.valueOf(spineNum));
    }

    /*
    return a url with a leaf that holds the reading location
     */
    public String getStateUrlString(){
        FBAuthFields authFields = getAuthFields();

        return TextUtils.join("/",new String[]{getUrl(), sanitizePathValue("state"),
            sanitizePathValue(authFields.getContext_id()), sanitizePathValue(authFields.getUid()), sanitizePathValue("location")});
    }

    /**
     * This layout has no widget data location, so callers get null.
     */
    public String getWidgetDataURLString(){
        return null;
    }
}
