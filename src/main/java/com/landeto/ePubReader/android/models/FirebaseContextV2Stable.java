/*
 * Same as FirebaseContextV2 except that annotations live under "v2-stable". The inherited page
 * lookup builds on getAnnotationsURLString, so page paths move with this override, while the
 * widget path stays the same.
 */
package com.landeto.ePubReader.android.models;

import android.text.TextUtils;

public class FirebaseContextV2Stable extends FirebaseContextV2 {

    public FirebaseContextV2Stable(LTIContext ltiContext, String bookId){
        super(ltiContext, bookId);
    }

    @Override
    public String getAnnotationsURLString(){
        FBAuthFields authFields = getAuthFields();
        // Gives base/annotations/v2-stable/user:42/book1.
        return TextUtils.join("/", new String[]{getUrl(), sanitizePathValue("annotations"),
                sanitizePathValue("v2-stable"),
                sanitizePathValue(authFields.getUid()),sanitizePathValue(authFields.getContext_id())});
    }

    /*
    return a url with a leaf that holds the reading location
     */
    @Override
    public String getStateUrlString(){
        FBAuthFields authFields = getAuthFields();

        // Same path as FirebaseContextV2, so both share one stored reading location.
        return TextUtils.join("/",new String[]{getUrl(), sanitizePathValue("state"),
                sanitizePathValue("v2"),
                sanitizePathValue(authFields.getUid()),
                sanitizePathValue(authFields.getContext_id()),
                sanitizePathValue("location")});
    }

}
