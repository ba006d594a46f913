// Stand-in for the Radaee PDF SDK's Document (proprietary PDF renderer, not rebuilt).
package com.radaee.pdf;

public class Document {
    /** Open's answer while the SDK has no active licence. */
    public static final int ERR_NOT_ACTIVATED = -10;

    /** The SDK opens documents only under an active licence, which Global.Init never activates here. */
    public int Open(String path, String password) {
        return ERR_NOT_ACTIVATED;
    }

    public boolean SetCache(String path) {
        return false;
    }

    public void Close() {
    }
}
