/*
 * Checked exception signalling that a text-to-speech language is unavailable.
 */
package com.landeto.ePubReader.android.utils.exceptions.TTSExceptions;

public class TTSLanguageUnavilableException extends java.lang.Exception {
    public TTSLanguageUnavilableException() { super(); }
    public TTSLanguageUnavilableException(String message) { super(message); }
}
