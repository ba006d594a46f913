/*
 * Checked exception for bookbag load failures, built with a message and, optionally, a cause.
 */
package com.landeto.cedmobile.model.exception;

public class BookbagLoadException extends Exception {

	private static final long serialVersionUID = 1L;

	public BookbagLoadException(String message, Throwable throwable) {
		super(message, throwable);
	}
	public BookbagLoadException(String message) {
		super(message);
	}
}
