/*
 * Fieldless event; an instance carries meaning only through its class.
 */
package com.landeto.ePubReader.android.annotations.events;

public class RequestPermissionForAnnotationsMigration {}
