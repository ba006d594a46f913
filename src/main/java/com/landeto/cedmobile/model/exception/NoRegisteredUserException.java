/*
 * Checked exception without a message, for when there is no registered user.
 */
package com.landeto.cedmobile.model.exception;

public class NoRegisteredUserException extends Exception {

	private static final long serialVersionUID = 1L;
}
