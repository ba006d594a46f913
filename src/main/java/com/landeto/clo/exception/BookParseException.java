/*
 * A checked exception whose only constructor wraps an underlying cause.
 */
package com.landeto.clo.exception;

public class BookParseException extends Exception {

    public BookParseException(Throwable cause) {
        super(cause);
    }
}
