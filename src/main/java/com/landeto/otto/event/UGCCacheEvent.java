/*
 * Immutable pair of a spine index and the UGC JSON string for it.
 */
package com.landeto.otto.event;

public class UGCCacheEvent {
    public final int spineIndex;
    public final String ugcJson;

    public UGCCacheEvent(final int p_iSpineIndex, final String p_sUgcJson) {
        spineIndex = p_iSpineIndex;
        ugcJson = p_sUgcJson;
    }

}
