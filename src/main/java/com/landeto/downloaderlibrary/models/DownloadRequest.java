/*
 * Serializable description of one download: identifier, source URL, destination file, overwrite
 * and resume flags, and optional headers. Everything but the headers is fixed at construction.
 */
package com.landeto.downloaderlibrary.models;

import java.io.File;
import java.io.Serializable;
import java.util.HashMap;

public class DownloadRequest implements Serializable {

    private static final String TAG = DownloadRequest.class.getSimpleName();

    private String downloadID;

    private String downloadUrl;

    private File destinationFile;

    private boolean overwrite;

    private boolean resume;

    /**
     * Stays null until setRequestHeaders is called; HashMap is itself Serializable, so the field
     * serializes with the request.
     */
    private HashMap<String,String> requestHeaders;

    /**
     * Short form defaults to overwriting an existing destination and to not resuming.
     */
    public DownloadRequest(String downloadID, String downloadUrl, File destinationFile) {
        this.downloadID = downloadID;
        this.downloadUrl = downloadUrl;
        this.destinationFile = destinationFile;
        this.overwrite = true;
        this.resume = false;
    }

    public DownloadRequest(String downloadID, String downloadUrl, File destinationFile, boolean overwrite, boolean resume) {
        this.downloadID = downloadID;
        this.downloadUrl = downloadUrl;
        this.destinationFile = destinationFile;
        this.overwrite = overwrite;
        this.resume = resume;
    }

    public String getDownloadID() {
        return downloadID;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public File getDestinationFile() {
        return destinationFile;
    }

    public boolean getShouldOverwrite() {
        return overwrite;
    }

    public boolean getShouldResume() {
        return resume;
    }

    public HashMap<String, String> getRequestHeaders() {
        return requestHeaders;
    }

    /**
     * Keeps the given map reference as is; passing null leaves the request with no custom headers.
     */
    public void setRequestHeaders(HashMap<String, String> requestHeaders) {
        this.requestHeaders = requestHeaders;
    }
}
