package com.landeto.ePubReader.android.internal;

/**
 * Outcome of turning a location into a page: on SUCCESS the result is the page URL, on a failure
 * it is the index of the package (chapter) that could not be shown.
 */
public enum NavigationStatus {
    SUCCESS,
    FAILURE_ERROR,
    FAILURE_DATA_SOURCE_UNAVAILABLE,
    FAILURE_DATA_SOURCE_DOWNLOADING;

    /**
     * Each constant is a single shared instance, so a later setResult replaces what an earlier
     * caller set.
     */
    private String result;

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }
}
