package com.landeto.ePubReader.android.nativeGlue;

// this class does native calls by throwing an exception when no CFI is found, that way we don't have to constantly check if
// CFIs are in a book.
public class SafeNative {

    private static final String TAG = "SafeNative";

    /**
     * Turns the -1 "no spine" result into a NullPointerException, so callers never get a negative
     * index.
     */
    public static int getSpineFromCfi(long cfiObjRef) {
        int result = NativeGlue.getSpineFromCfi(cfiObjRef);
        if (result == -1) {
            throw new NullPointerException("Null CFI detected!");
        }

        return result;
    }
}
