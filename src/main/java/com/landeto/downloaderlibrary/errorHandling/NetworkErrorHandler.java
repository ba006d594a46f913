/*
 * Maps an HTTP status code to one of the error categories by numeric range.
 */
package com.landeto.downloaderlibrary.errorHandling;

public class NetworkErrorHandler {

    public static HTTP_STATUS_MAPPER getMapperFromCode(int statusCode){

        // Codes outside 400–599 keep this default: 200 or 302 give UNKNOWN_ERROR, while 404 gives
        // CLIENT_AUTH_ERROR and 503 gives SERVER_UNKNOWN_ERROR.
        HTTP_STATUS_MAPPER mapper = HTTP_STATUS_MAPPER.UNKNOWN_ERROR;

        if ( statusCode >= 400 && statusCode < 500) {
            mapper = HTTP_STATUS_MAPPER.CLIENT_AUTH_ERROR;

        } else if ( statusCode >= 500 && statusCode < 600) {
            mapper = HTTP_STATUS_MAPPER.SERVER_UNKNOWN_ERROR;
        }

        return mapper;
    }
}
