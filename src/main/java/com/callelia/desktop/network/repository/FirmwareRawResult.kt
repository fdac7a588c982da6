/*
 * Models one raw firmware request's outcome: an HTTP reply, or a thrown failure, each with its
 * elapsed milliseconds.
 */
package com.callelia.desktop.network.repository

/** Result of a single raw firmware request. */
sealed class FirmwareRawResult {
    data class Http(
        val status: Int,
        val body: String,
        val contentType: String?,
        val elapsedMs: Long,
    ) : FirmwareRawResult()

    /**
     * Holds the throwable in place of a status and body.
     */
    data class Failure(
        val throwable: Throwable,
        val elapsedMs: Long,
    ) : FirmwareRawResult()
}
