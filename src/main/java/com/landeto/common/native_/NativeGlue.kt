/*
 * Loads the uuid and native-lib libraries when the class initializes, then exposes one
 * string-returning native function.
 */
package com.landeto.common.native_

class NativeGlue {
    external fun getTimeBasedUUID(): String

    companion object {
        init {
            System.loadLibrary("uuid")
            System.loadLibrary("native-lib")
        }
    }
}
