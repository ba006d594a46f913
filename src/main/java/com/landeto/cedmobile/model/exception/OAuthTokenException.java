/*
 * Checked exception carrying a message about an OAuth token problem.
 */
package com.landeto.cedmobile.model.exception;

public class OAuthTokenException extends Exception {

	private static final long serialVersionUID = 1L;

	public OAuthTokenException(String string) {
		super(string);
	}
}
