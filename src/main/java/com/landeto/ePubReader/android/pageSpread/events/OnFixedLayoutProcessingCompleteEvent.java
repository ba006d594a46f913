package com.landeto.ePubReader.android.pageSpread.events;

/**
 * Event signalling that fixed layout processing is complete
 */

public class OnFixedLayoutProcessingCompleteEvent {
   // An event to notify the listeners.
}
