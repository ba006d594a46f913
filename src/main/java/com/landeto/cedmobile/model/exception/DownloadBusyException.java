/*
 * Checked exception carrying a message, for a download that is busy.
 */
package com.landeto.cedmobile.model.exception;

public class DownloadBusyException extends Exception {

	public DownloadBusyException(String string) {
		super(string);
	}
}
