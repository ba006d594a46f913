/*
 * Checked exception signalling that a text-to-speech utterance is too long.
 */
package com.landeto.ePubReader.android.utils.exceptions.TTSExceptions;

public class TTSMaxUtteranceLengthExceeded extends Exception {
    public TTSMaxUtteranceLengthExceeded() { super(); }
    public TTSMaxUtteranceLengthExceeded(String message) { super(message); }
}
