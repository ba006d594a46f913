/*
 * Retrofit interface to read, write and delete one binary store entry. The entry id goes in the
 * path and the delegate app id in the query. All three calls are asynchronous and hand the raw
 * response to a callback, so callers parse the body themselves.
 */
package com.landeto.cedmobile.heurixUGC.RetroFitService;

import com.landeto.cedmobile.heurixUGC.models.TypedJsonString;

import retrofit.Callback;
import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.DELETE;
import retrofit.http.GET;
import retrofit.http.Headers;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.http.Query;

public interface UGCService {

    String BINARY_STORE_URL_SUFFIX = "/binaryStore/{BinaryStoreId}";

    @GET(BINARY_STORE_URL_SUFFIX)
    public void fetchUGC(
            @Path("BinaryStoreId") String binaryStoreID,
            @Query("delegateAppID") String applicationId, Callback<Response> callback);

    /**
     * Only the upload carries these fixed headers, and Retrofit adds them to every call made
     * through this method.
     */
    @Headers({"Accept: */*", "Content-Type: application/octet-stream", "Content-Encoding: UTF-8", "Connection: keep-alive"})
    @POST(BINARY_STORE_URL_SUFFIX)
    public void postUGC(
            @Path("BinaryStoreId") String binaryStoreID,
            @Query("delegateAppID") String applicationId,
            @Body TypedJsonString userGeneratedContent, Callback<Response> callback);

    @DELETE(BINARY_STORE_URL_SUFFIX)
    public void deleteUGC(
            @Path("BinaryStoreId") String binaryStoreID,
            @Query("delegateAppID") String applicationId, Callback<Response> callback);
}
