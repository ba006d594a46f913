/*
 * Empty class with no fields: only its type carries meaning.
 */
package com.landeto.ePubReader.android.audioSync.events;

public class OnCurrentMediaSeqParPlayFinished {

    public OnCurrentMediaSeqParPlayFinished() { }

}
