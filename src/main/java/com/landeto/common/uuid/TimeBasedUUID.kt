/*
 * Wraps a UUID parsed from the string NativeGlue returns, and gives back that UUID's standard text
 * form.
 */
package com.landeto.common.uuid

import com.landeto.common.native_.NativeGlue
import java.util.UUID

class TimeBasedUUID {
    private val uuid: UUID =
            UUID.fromString(
                    NativeGlue().getTimeBasedUUID()
            )

    override fun toString(): String {
        return uuid.toString()
    }
}
