package com.landeto.ePubReader.android.models.gson;

/**
 * The answer to the page's request for its location: spine index and content document id.
 */
public class AsyncReturnLocationDto {
    /**
     * When Gson writes this object, the field names become the JSON keys.
     */
    int spineIndex;
    String contentFileName;

    public AsyncReturnLocationDto(int spineIndex, String contentFileName) {
        this.spineIndex = spineIndex;
        this.contentFileName = contentFileName;
    }
}
