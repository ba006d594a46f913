/*
 * A checked exception that carries only a message and has no cause constructor.
 */
package com.landeto.clo.exception;

public class SpineItemNotFoundException extends Exception {

    public SpineItemNotFoundException(String message) {
        super(message);
    }
}
