/*
 * Event with no state; posting an instance is the whole message.
 */
package com.landeto.ePubReader.android.events;

public class SeekBarEntryAddedEvt {
}
