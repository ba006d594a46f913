/*
 * Event with no fields; receivers react to its type alone.
 */
package com.landeto.ePubReader.android.events;

public class SearchCompleteEvent {
}
