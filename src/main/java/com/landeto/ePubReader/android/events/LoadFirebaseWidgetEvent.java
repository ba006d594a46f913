/*
 * Event with no data; its type alone is the signal.
 */
package com.landeto.ePubReader.android.events;

public class LoadFirebaseWidgetEvent {
}
