/*
 * Pairs an asset wrapper with an AssetDetailWrapper.Status value so both travel as one object. The
 * constructor sets both references, and each can be read or replaced on its own through the
 * accessors.
 */
package com.landeto.cedmobile.controller.receivers;

import com.landeto.cedmobile.model.mob.AssetDetailWrapper;

public class UpdateWrapperEvent {
    protected AssetDetailWrapper wrapper;
    protected AssetDetailWrapper.Status status;

    public UpdateWrapperEvent(AssetDetailWrapper wrapper, AssetDetailWrapper.Status status) {
        this.wrapper = wrapper;
        this.status = status;
    }

    public AssetDetailWrapper.Status getStatus() {
        return status;
    }

    public void setStatus(AssetDetailWrapper.Status status) {
        this.status = status;
    }

    public AssetDetailWrapper getWrapper() {
        return wrapper;
    }

    public void setWrapper(AssetDetailWrapper wrapper) {
        this.wrapper = wrapper;
    }
}
