/*
 * Reads a whole stream as text in the platform default charset. On IOException it prints the stack
 * trace and returns null.
 */
package com.landeto.common.extensions

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader

fun InputStream.readToString(): String? = try {
    // use closes the reader, and through it this stream, even when reading fails.
    BufferedReader(InputStreamReader(this)).use(BufferedReader::readText)
} catch (e: IOException) {
    e.printStackTrace()
    null
}
