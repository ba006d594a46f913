/*
 * A checked exception that carries only a message and has no cause constructor.
 */
package com.landeto.clo.exception;

public class TOCReferenceNotFoundException extends Exception {

    public TOCReferenceNotFoundException(String message) {
        super(message);
    }
}
