/*
 * Exception type that carries only a message, with no wrapped cause.
 */
package com.landeto.common.exceptions

class AppCenterException(message: String) : Exception(message)
