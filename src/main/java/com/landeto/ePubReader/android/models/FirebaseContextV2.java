/*
 * Version 2 path layout: the user id comes before the book id under a "v2" segment, and page
 * annotations are keyed by an id obtained from NativeGlue. Native calls use the container
 * reference held by ReaderCore, and a widget data path is added.
 */
package com.landeto.ePubReader.android.models;

import android.text.TextUtils;

import com.landeto.ePubReader.android.internal.ReaderCore;
import com.landeto.ePubReader.android.nativeGlue.NativeGlue;
import com.landeto.ePubReader.android.nativeGlue.SafeNative;

public class FirebaseContextV2 extends FirebaseContext{

    private static final String TAG = "FirebaseContextV2";

    public FirebaseContextV2(LTIContext ltiContext, String bookId){
        super(ltiContext, bookId);
    }

    @Override
    public String getAnnotationsURLString(){
        FBAuthFields authFields = getAuthFields();
        // Gives base/annotations/v2/user:42/book1.
        return TextUtils.join("/", new String[]{getUrl(), sanitizePathValue("annotations"),
                sanitizePathValue("v2"),
                sanitizePathValue(authFields.getUid()),sanitizePathValue(authFields.getContext_id())});
    }

    /*
        Annotations of a page are keyed by its document id, or by its spine id ref when the spine is not stable.
     */
    @Override
    public String getAnnotationsPageURLStringForLocation(long location) {
        String firebaseKey;
        StringBuilder sb = new StringBuilder(getAnnotationsURLString())
            .append("/");

        // With a stable spine, the location becomes a spine number, then that spine item's CFI,
        // then its document id. Otherwise NativeGlue derives a spine id ref from the location
        // directly.
        if(NativeGlue.hasStableSpine(ReaderCore.getInstance().getContainerRef())) {
            int spineNum = SafeNative.getSpineFromCfi(location);
            firebaseKey = NativeGlue.getDocumentId(
                    NativeGlue.getCFIFromSpineIndex(ReaderCore.getInstance().getContainerRef(), spineNum));

        } else {
            firebaseKey = NativeGlue.
                    createSpineIDRefFromLocation(ReaderCore.getInstance().getContainerRef(), location);
        }

        // When native code yields no key, there is no page path and callers get null.
        if(firebaseKey == null) {
            return null;
        }
        sb.append(sanitizePathValue(firebaseKey));
        return sb.toString();
    }

    /*
    return a url with a leaf that holds the reading location
     */
    @Override
    public String getStateUrlString(){
        FBAuthFields authFields = getAuthFields();

        // Gives base/state/v2/user:42/book1/location.
        return TextUtils.join("/",new String[]{getUrl(), sanitizePathValue("state"),
            sanitizePathValue("v2"),
            sanitizePathValue(authFields.getUid()),
            sanitizePathValue(authFields.getContext_id()),
            sanitizePathValue("location")});
    }

    @Override
    public String getWidgetDataURLString(){
        FBAuthFields authFields = getAuthFields();

        // Unlike the other v2 paths, widget data keeps the book before the user:
        // base/widget-data/epub/book1/user:42/widgets.
        return TextUtils.join("/",new String[]{getUrl(), sanitizePathValue("widget-data"),
                sanitizePathValue("epub"),
                sanitizePathValue(authFields.getContext_id()),
                sanitizePathValue(authFields.getUid()), sanitizePathValue("widgets")});
    }

}
