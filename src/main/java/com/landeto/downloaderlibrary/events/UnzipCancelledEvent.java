/*
 * OnCancelledEvent subtype carrying only an identifier, passed unchanged to the parent.
 */
package com.landeto.downloaderlibrary.events;

public class UnzipCancelledEvent extends OnCancelledEvent {
    public UnzipCancelledEvent(String identifier) {
        super(identifier);
    }
}
