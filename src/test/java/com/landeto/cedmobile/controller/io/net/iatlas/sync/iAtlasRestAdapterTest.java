/*
 * Checks how StatusErrorHandler maps an HTTP status to an exception. 401 becomes
 * UnauthorizedException and 403 becomes ForbiddenException. Any other status, shown here with 500,
 * is handed back as the same RetrofitError object. The status helper builds a Retrofit HTTP error
 * with an empty reason, no headers and no body.
 */
package com.landeto.cedmobile.controller.io.net.iatlas.sync;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.landeto.mobileiatlasvos.service.iatlas.exception.ForbiddenException;
import com.landeto.mobileiatlasvos.service.iatlas.exception.UnauthorizedException;

import java.util.Collections;

import org.junit.Test;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class iAtlasRestAdapterTest {
    private final iAtlasRestAdapter.StatusErrorHandler handler = new iAtlasRestAdapter.StatusErrorHandler();

    /**
     * Builds a RetrofitError of the HTTP kind for the given status code. The same URL is used for
     * the response and the error.
     */
    private static RetrofitError status(int code) {
        Response response = new Response("http://h/session", code, "", Collections.emptyList(), null);
        return RetrofitError.httpError("http://h/session", response, null, null);
    }

    @Test
    public void statusesMapToTheAppsExceptions() {
        assertTrue(handler.handleError(status(401)) instanceof UnauthorizedException);
        assertTrue(handler.handleError(status(403)) instanceof ForbiddenException);
        RetrofitError other = status(500);
        // assertSame rather than instanceof shows that an unmapped error is returned unchanged,
        // not wrapped.
        assertSame(other, handler.handleError(other));
    }
}
