/*
 * Immutable pair of a requester object and the UGC JSON string meant for it.
 */
package com.landeto.otto.event;

public class UGCResultEvent {
    public final Object requester;
    public final String ugcJson;

    public UGCResultEvent(final Object p_requester, final String p_sUgcJson) {
        requester = p_requester;
        ugcJson = p_sUgcJson;
    }

}
