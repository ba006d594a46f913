/*
 * Stages of a transaction: not begun, running, or finished.
 */
package com.landeto.ePubReader.android.models;

public enum TransactionState {
    NOT_STARTED, PROCESSING, COMPLETE
}
