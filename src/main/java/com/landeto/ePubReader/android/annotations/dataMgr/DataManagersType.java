/*
 * Names the annotation stores; only FIREBASE makes getInstance build one.
 */
package com.landeto.ePubReader.android.annotations.dataMgr;

public enum DataManagersType {

    FIREBASE,

    OTHER
}
