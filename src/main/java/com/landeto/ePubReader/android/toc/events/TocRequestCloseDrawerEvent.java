/*
 * Field-less event; its type alone asks for the drawer to close.
 */
package com.landeto.ePubReader.android.toc.events;

public class TocRequestCloseDrawerEvent {
}
