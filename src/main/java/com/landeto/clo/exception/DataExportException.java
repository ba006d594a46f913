/*
 * A checked exception wrapping a cause, with a fixed serialVersionUID of 1.
 */
package com.landeto.clo.exception;

public class DataExportException extends Exception {

    private static final long serialVersionUID = 1L;

    public DataExportException(Throwable e) {
        super(e);
    }
}
