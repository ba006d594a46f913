package com.landeto.cedmobile.controller.io.net.iatlas.sync;

import android.content.Context;

import com.landeto.cedmobile.model.ottoEvents.ResourceResultEvent;
import com.landeto.cedmobile.model.ottoEvents.ResourceSearchError;
import com.landeto.cedmobile.model.ottoEvents.ResourceSearchResultEvent;
import com.landeto.cedmobile.model.pojo.ResourceSearchQueryData;
import com.landeto.downloaderlibrary.events.DownloadNoAccessEvent;
import com.landeto.downloaderlibrary.events.DownloadUnauthorizedEvent;
import com.landeto.downloaderlibrary.utils.BusProvider;
import com.landeto.iatlasretro.service.LibraryService;
import com.landeto.mobileiatlasvos.service.iatlas.LibraryVO;
import com.landeto.mobileiatlasvos.service.iatlas.pojo.LibraryPOJO;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Loads a course's resource library and searches it; the results and errors go on the bus.
 */
public class ResourceRestUtils {

    private static final String[] LIBRARY_INCLUDES = {"libraries", "resources"};

    public static void getResources(final String libraryId, Context context) {
        LibraryService service = iAtlasRestAdapter.getInstance().create(LibraryService.class);
        service.getLibraryByIdAsync(libraryId, LIBRARY_INCLUDES, new Callback<LibraryPOJO>() {
            @Override
            public void success(LibraryPOJO libraryPOJO, Response response) {
                BusProvider.getInstance().postEventToBus(new ResourceResultEvent(new LibraryVO(libraryPOJO)));
            }

            @Override
            public void failure(RetrofitError error) {
                postAccessError(libraryId, error);
            }
        });
    }

    public static void searchResources(final ResourceSearchQueryData queryData, Context context) {
        LibraryService service = iAtlasRestAdapter.getInstance().create(LibraryService.class);
        service.searchLibrary(queryData.getBookLibraryId(), queryData.getBookContentArea(), queryData.getKeyword(),
                queryData.getPageNumber(), queryData.getPageSize(), queryData.getThumbnailSize(), new Callback<LibraryPOJO>() {
                    @Override
                    public void success(LibraryPOJO libraryPOJO, Response response) {
                        BusProvider.getInstance().postEventToBus(new ResourceSearchResultEvent(new LibraryVO(libraryPOJO), queryData.getKeyword()));
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        if (!postAccessError(queryData.getBookLibraryId(), error)) {
                            BusProvider.getInstance().postEventToBus(new ResourceSearchError(error.getMessage()));
                        }
                    }
                });
    }

    private static boolean postAccessError(String libraryId, RetrofitError error) {
        int status = error.getResponse() != null ? error.getResponse().getStatus() : 0;
        if (status == 401) {
            BusProvider.getInstance().postEventToBus(new DownloadUnauthorizedEvent(libraryId));
        } else if (status == 403) {
            BusProvider.getInstance().postEventToBus(new DownloadNoAccessEvent(libraryId));
        } else {
            return false;
        }
        return true;
    }
}
