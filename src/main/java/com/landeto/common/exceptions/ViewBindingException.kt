/*
 * Exception type that carries a message and an optional cause, which defaults to null.
 */
package com.landeto.common.exceptions

class ViewBindingException(message: String, cause: Throwable? = null) : Exception(message, cause)
