/*
 * Runs a download as a coroutine in its own IO scope, streaming the HTTP body in chunks to a file
 * and sending a new DownloadState after each chunk. A non-success status or an exception becomes
 * one final state with error set; a cancellation skips the final state. cancelDownload works on
 * the job kept from the last startDownload, so the two calls share downloadJob.
 */
package com.callelia.desktop.utils

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.request.prepareGet
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.contentLength
import io.ktor.http.isSuccess
import io.ktor.utils.io.readAvailable
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** Downloads one file at a time into a local file, reporting its progress. */
class DownloadUtils {
    private val downloadScope = CoroutineScope(Dispatchers.IO)
    /**
     * Holds only the latest download; a new startDownload replaces it, and cancelDownload acts on
     * that one.
     */
    private var downloadJob: Job? = null

    /**
     * Downloads [url] into [file] in the background. [onState] is called on a background thread
     * as the bytes arrive, then once with the finished or failed state; not after a cancel.
     */
    fun startDownload(url: String, file: File, onState: (DownloadState) -> Unit) {
        downloadJob = downloadScope.launch {
            val finalState = try {
                // A client per download, closed by use when the download ends.
                HttpClient(CIO).use { client ->
                    client.prepareGet(url).execute { response ->
                        if (!response.status.isSuccess()) {
                            DownloadState(error = "HTTP ${response.status.value}")
                        } else {
                            // Without a Content-Length the size stays 0, so progress reports 0
                            // throughout.
                            val totalBytes = response.contentLength() ?: 0L
                            val channel = response.bodyAsChannel()
                            val buffer = ByteArray(64 * 1024)
                            var downloadedBytes = 0L
                            file.outputStream().use { output ->
                                while (true) {
                                    // Suspends until some bytes are there; -1 means the body has
                                    // ended.
                                    val read = channel.readAvailable(buffer)
                                    if (read == -1) break
                                    output.write(buffer, 0, read)
                                    downloadedBytes += read
                                    onState(DownloadState(downloadedBytes, totalBytes))
                                }
                            }
                            DownloadState(downloadedBytes, totalBytes, isFinished = true)
                        }
                    }
                }
            } catch (e: CancellationException) {
                // Rethrown, so a cancel is not turned into an error state and onState is not
                // called.
                throw e
            } catch (e: Exception) {
                DownloadState(error = "${e.javaClass.simpleName}: ${e.message}")
            }
            onState(finalState)
        }
    }

    /**
     * Stops the running download; [onCancelled] runs once it has stopped. A download that had
     * already ended, or none at all, is left as it is and [onCancelled] is not called.
     */
    fun cancelDownload(onCancelled: () -> Unit) {
        val job = downloadJob ?: return
        // On a job that has already ended this runs at once with a null cause, so onCancelled is
        // not called.
        job.invokeOnCompletion { cause ->
            if (cause is CancellationException) {
                onCancelled()
            }
        }
        job.cancel()
    }
}
