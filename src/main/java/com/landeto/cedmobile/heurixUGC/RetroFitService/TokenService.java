/*
 * Retrofit interface that asks the /token endpoint for a token for one course and asset, answering
 * through an asynchronous callback.
 */
package com.landeto.cedmobile.heurixUGC.RetroFitService;

import retrofit.Callback;
import retrofit.client.Response;
import retrofit.http.GET;
import retrofit.http.Query;

public interface TokenService {

    String TOKEN_URL_SUFFIX = "/token";

    @GET(TOKEN_URL_SUFFIX)
    public void generateToken(
            @Query("courseID") String courseID,
            @Query("assetID") String assetID, Callback<Response> callback);
}
