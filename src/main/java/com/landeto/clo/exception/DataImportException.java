/*
 * A checked exception whose only constructor wraps an underlying cause.
 */
package com.landeto.clo.exception;

public class DataImportException extends Exception {

    public DataImportException(Throwable e) {
        super(e);
    }
}
