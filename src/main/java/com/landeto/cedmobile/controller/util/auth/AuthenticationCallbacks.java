/*
 * Callback pair that reports an authentication result, passing an Intent on success or a
 * RetrofitError on failure.
 */
package com.landeto.cedmobile.controller.util.auth;

import android.content.Intent;

import retrofit.RetrofitError;

public interface AuthenticationCallbacks {
    public void onAuthSuccess(Intent intent);

    public void onAuthFailure(RetrofitError error);
}
