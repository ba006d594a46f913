/*
 * Wraps two asynchronous library calls made through the shared iAtlasRestAdapter, and each outcome
 * becomes a bus event rather than a return value. Both success handlers wrap the returned
 * LibraryPOJO in a LibraryVO and pass a null body on as null. Both failure handlers first offer
 * the error to postRefusal and post their own failure event only when it declines, so a refusal
 * never produces two events.
 */
package com.landeto.cedmobile.controller.io.net.iatlas.sync;

import android.content.Context;
import android.util.Log;

import com.landeto.cedmobile.model.ottoEvents.ResourceResultEvent;
import com.landeto.cedmobile.model.ottoEvents.ResourceSearchError;
import com.landeto.cedmobile.model.ottoEvents.ResourceSearchResultEvent;
import com.landeto.cedmobile.model.pojo.ResourceSearchQueryData;
import com.landeto.downloaderlibrary.events.DownloadNoAccessEvent;
import com.landeto.downloaderlibrary.events.DownloadUnauthorizedEvent;
import com.landeto.downloaderlibrary.utils.BusProvider;
import com.landeto.iatlasretro.service.LibraryService;
import com.landeto.mobileiatlasvos.service.iatlas.LibraryVO;
import com.landeto.mobileiatlasvos.service.iatlas.exception.ForbiddenException;
import com.landeto.mobileiatlasvos.service.iatlas.exception.UnauthorizedException;
import com.landeto.mobileiatlasvos.service.iatlas.pojo.LibraryPOJO;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Loads and searches a course's resource library. Results, and 401/403 refusals (as the
 * downloader's unauthorized and no-access events for the library id), arrive on the bus.
 */
public class ResourceRestUtils {

    private static final String TAG = "ResourceRestUtils";

    /**
     * Sent with every getLibraryByIdAsync call as its include argument.
     */
    private static final String[] INCLUDE = {"libraries", "resources"};

    public static void getResources(final String libraryId, Context context) {
        // A new service proxy is made on each call, but it comes from the shared adapter, so the
        // adapter's signing consumer and token apply here too.
        LibraryService service = iAtlasRestAdapter.getInstance().create(LibraryService.class);
        service.getLibraryByIdAsync(libraryId, INCLUDE, new Callback<LibraryPOJO>() {
            @Override
            public void success(LibraryPOJO library, Response response) {
                // A null body still posts an event, with a null library, so subscribers see the
                // same event type for an empty answer as for a generic failure.
                BusProvider.getInstance().postEventToBus(new ResourceResultEvent(library == null ? null : new LibraryVO(library)));
            }

            @Override
            public void failure(RetrofitError error) {
                if (!postRefusal(libraryId, error)) {
                    // Any other failure reaches the screen as a result without a library.
                    BusProvider.getInstance().postEventToBus(new ResourceResultEvent(null));
                }
            }
        });
    }

    public static void searchResources(final ResourceSearchQueryData query, Context context) {
        LibraryService service = iAtlasRestAdapter.getInstance().create(LibraryService.class);
        // The query's fields go to the service by position: library id, content area, keyword,
        // page number, page size, thumbnail size.
        service.searchLibrary(query.getBookLibraryId(), query.getBookContentArea(), query.getKeyword(),
                query.getPageNumber(), query.getPageSize(), query.getThumbnailSize(), new Callback<LibraryPOJO>() {
            @Override
            public void success(LibraryPOJO library, Response response) {
                // The keyword travels with the result, so a subscriber can tell which search it
                // answers.
                BusProvider.getInstance().postEventToBus(new ResourceSearchResultEvent(library == null ? null : new LibraryVO(library), query.getKeyword()));
            }

            @Override
            public void failure(RetrofitError error) {
                if (!postRefusal(query.getBookLibraryId(), error)) {
                    BusProvider.getInstance().postEventToBus(new ResourceSearchError(error.getMessage()));
                }
            }
        });
    }

    /**
     * Posts the unauthorized (401) or no-access (403) event for the library; false for any other
     * failure. The adapter's error handler hands these on as the error's cause, without the response.
     */
    private static boolean postRefusal(String libraryId, RetrofitError error) {
        // An error without a response gives status 0, which matches neither status check, so only
        // the cause type can still mark it as a refusal.
        int status = error.getResponse() == null ? 0 : error.getResponse().getStatus();
        Log.e(TAG, "library " + libraryId + " failed with " + status + ": " + error.getMessage());
        // The checks run in order, so 401 wins over 403, and either the raw status or the mapped
        // cause is enough to post the event for that case.
        if (status == 401 || error.getCause() instanceof UnauthorizedException) {
            BusProvider.getInstance().postEventToBus(new DownloadUnauthorizedEvent(libraryId));
        } else if (status == 403 || error.getCause() instanceof ForbiddenException) {
            BusProvider.getInstance().postEventToBus(new DownloadNoAccessEvent(libraryId));
        } else {
            // False leaves the caller to post its own failure event; true means a refusal event is
            // already on the bus.
            return false;
        }
        return true;
    }
}
