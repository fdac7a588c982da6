/*
 * Success carries the decoded result. Error, typed Nothing, fits any ServerResult<T> because T is
 * covariant.
 */
package com.callelia.desktop.network.core

/** The answer of a server call: its decoded [Success.result], or an [Error]. */
sealed class ServerResult<out T> {
    data class Success<T>(val result: T) : ServerResult<T>()

    /** [code] is the HTTP status, or -1 when no answer came (no connection, unreadable body). */
    data class Error(val code: Int, val message: String) : ServerResult<Nothing>()
}
