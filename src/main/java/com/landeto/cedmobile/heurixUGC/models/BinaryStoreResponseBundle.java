/*
 * Groups the kind of binary store request, the id it addressed and the raw Retrofit response into
 * one value object, set in the constructor and read back through getters.
 */
package com.landeto.cedmobile.heurixUGC.models;

import com.landeto.cedmobile.heurixUGC.utils.BinaryStoreUtil;

import retrofit.client.Response;

public class BinaryStoreResponseBundle {
    private final BinaryStoreUtil.REQUEST_TYPE action;
    private final String id;
    private Response restResponse;

    public BinaryStoreResponseBundle(BinaryStoreUtil.REQUEST_TYPE actionType, String id, Response restResponse) {
        this.action = actionType;
        this.id = id;
        this.restResponse = restResponse;
    }

    public BinaryStoreUtil.REQUEST_TYPE getAction() {
        return action;
    }

    public String getId() {
        return id;
    }

    public Response getRestResponse() {
        return restResponse;
    }

}
