package com.landeto.ePubReader.android.events;

/**
 * @see ShowJSContextMenuEvent
 */

public class DismissJSContextMenuEvent {
}
