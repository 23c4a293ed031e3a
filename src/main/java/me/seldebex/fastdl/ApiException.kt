/*
 * An exception type that carries only a message, for API failures.
 */
package me.seldebex.fastdl

class ApiException(message: String) : Exception(message)
