/*
 * Immutable request naming a spine index and a requester object; the constructor takes the
 * requester first.
 */
package com.landeto.otto.event;

public class UGCLoadRequestEvent {
    public final int spineIndex;
    public final Object requester;

    public UGCLoadRequestEvent(final Object p_requester, final int p_iSpineIndex) {
        requester = p_requester;
        spineIndex = p_iSpineIndex;
    }

}
