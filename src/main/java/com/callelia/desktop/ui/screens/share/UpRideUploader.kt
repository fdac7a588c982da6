/*
 * Uploads a video file together with incident details to the UpRide endpoint as a multipart form,
 * then decodes the JSON reply. postIncidentToUpRide launches the request as a job on the IO
 * dispatcher and stores it in currentJob. It then suspends on join until that job ends, so a call
 * to cancel from elsewhere can stop an upload in progress. Send progress reaches the caller
 * through a callback, and the decoded reply comes back through a local variable that the job
 * writes.
 */
package com.callelia.desktop.ui.screens.share

import com.callelia.desktop.models.up_ride.UpRideUploadResponse
import com.callelia.desktop.network.HttpApiClient
import io.ktor.client.plugins.onUpload
import io.ktor.client.plugins.timeout
import io.ktor.client.request.forms.MultiPartFormDataContent
import io.ktor.client.request.forms.formData
import io.ktor.client.request.headers
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.utils.io.streams.asInput
import java.io.File
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

class UpRideUploader {
    /**
     * Holds the most recent upload job. Each call overwrites it, so cancel only reaches the latest
     * upload.
     */
    private var currentJob: Job? = null

    /**
     * Returns the decoded reply, or null when the job ends without decoding one. An exception
     * thrown inside the launched job ends that job, and join returns without rethrowing it.
     */
    suspend fun postIncidentToUpRide(
        file: File,
        incidentTitle: String,
        incidentDescription: String?,
        incidentType: String?,
        incidentDevice: String?,
        incidentLat: Double?,
        incidentLong: Double?,
        incidentLocalDateTime: LocalDateTime?,
        email: String,
        progressListener: (bytesRead: Long, totalBytes: Long) -> Unit
    ): UpRideUploadResponse? {
        val apiKey = "YOUR_API_KEY"
        // Setting the system property named by UPLOAD_URL_PROPERTY overrides the address; without
        // it the default endpoint is used.
        val url = System.getProperty(UPLOAD_URL_PROPERTY, "https://upride.cc/api/?action=upload-incident-video")
        var response: UpRideUploadResponse? = null

        // The job runs in a fresh scope rather than the caller's. Cancelling the calling coroutine
        // makes join throw but leaves the upload running; only cancel() stops it.
        currentJob = CoroutineScope(Dispatchers.IO).launch {
            try {
                val apiResponse = HttpApiClient.clientProvider.post(url) {
                    timeout {
                        requestTimeoutMillis = 120_000 // 2 minute timeout
                    }

                    headers {
                        append("X-API-KEY", apiKey)
                    }

                    setBody(
                        MultiPartFormDataContent(
                            formData {
                                // Add the file part
                                appendInput(
                                    key = "fileToUpload",
                                    headers = Headers.build {
                                        // The part's file name comes from the file on disk.
                                        // Passing its length as size makes the form's total length
                                        // known, which onUpload needs to report a content length.
                                        append(
                                            HttpHeaders.ContentDisposition,
                                            "form-data; name=\"fileToUpload\"; filename=\"${file.name}\""
                                        )
                                        append(HttpHeaders.ContentType, "application/octet-stream")
                                    },
                                    size = file.length()
                                ) {
                                    // The stream is produced inside this block, which runs when
                                    // the part is written rather than when the form is built.
                                    file.inputStream().asInput()
                                }

                                // Add the additional fields as form data
                                append("incidentTitle", incidentTitle)
                                append("incidentEmail", email)

                                // Date and time are sent only when a date-time is given. For
                                // example, 14:05 is sent as "02:05 PM", with the AM/PM marker
                                // taken from the default locale.
                                if (incidentLocalDateTime != null) {
                                    // Format for date: YYYY-MM-DD
                                    val incidentDateFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd")
                                    val incidentDate = incidentLocalDateTime.format(incidentDateFormatter)

                                    // Format for time: hh:mm a
                                    val incidentTimeFormatter =
                                        DateTimeFormatter.ofPattern("hh:mm a")
                                    val incidentTime = incidentLocalDateTime.format(incidentTimeFormatter)


                                    append("incidentDate", incidentDate)
                                    append("incidentTime", incidentTime)
                                }

                                // Each optional field is left out entirely when null rather than
                                // sent empty.
                                if (incidentType != null) {
                                    append("incidentType", incidentType)
                                }

                                if (incidentDescription != null) {
                                    append("incidentDescription", incidentDescription)
                                }

                                if (incidentDevice != null) {
                                    append("incidentDevice", incidentDevice)
                                }
                                if (incidentLat != null) {
                                    // The coordinate goes out as Double's text form, and the
                                    // replace keeps any comma out of the value.
                                    append("incidentLat", incidentLat.toString().replace(",", "."))
                                }
                                if (incidentLong != null) {
                                    append("incidentLong", incidentLong.toString().replace(",", "."))
                                }
                            }
                        )
                    )

                    // Add progress tracking for the request body
                    onUpload { bytesSentTotal, contentLength ->
                        if (contentLength != null) {
                            // Progress is only reported when the body length is known.
                            progressListener(bytesSentTotal, contentLength)
                        }
                    }
                }

                val responseBody = apiResponse.bodyAsText()
                println(responseBody)
                // A body that does not match UpRideUploadResponse throws here, leaving response
                // null.
                response = Json.decodeFromString<UpRideUploadResponse>(responseBody)
            } catch (e: kotlinx.coroutines.CancellationException) {
                println("Upload cancelled: ${e.message}")
                // Rethrown so the job completes as cancelled.
                throw e
            } catch (e: Exception) {
                println("Error during upload: ${e.message}")
                throw e
            }
        }

        // Reading response only after join ensures the value written inside the job is the one
        // returned.
        currentJob?.join()
        return response
    }

    fun cancel() {
        // Cancels the in-flight request. postIncidentToUpRide then returns whatever response
        // holds, which is null unless decoding had already finished.
        currentJob?.cancel()
    }

    companion object {
        /** The system property holding the upload address, UpRide's own by default. */
        const val UPLOAD_URL_PROPERTY = "callelia.upride.upload.url"
    }
}
