/*
 * Checked exception type for failed downloads, created without a message.
 */
package com.landeto.cedmobile.model.exception;

public class DownloadFailedException extends Exception {

	public DownloadFailedException(Exception e) {

	}

	public DownloadFailedException() {
		
	}
}
