package com.landeto.cedmobile.controller.exceptions;

/**
 * Thrown by AppConfig when the secure store fails with a security or I/O error.
 */
public class SecureStorageException extends Exception {

    /**
     * Keeps the underlying security or I/O error as the cause, so callers can inspect it.
     */
    public SecureStorageException(String message, Throwable cause) {
        super(message, cause);
    }
}
