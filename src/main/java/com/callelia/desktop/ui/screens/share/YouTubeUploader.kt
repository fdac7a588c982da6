/*
 * Runs a two-step resumable YouTube upload on an IO coroutine and reports each stage to an
 * UploadListener. uploadVideo launches the work, keeps the job in currentJob so cancel can reach
 * it, and suspends until the job ends. upload first gets a token and POSTs the JSON metadata to
 * open a session. It reads the session address from the Location header, then PUTs the whole file
 * there, with progress from Ktor's onUpload. A non-success status goes through refused, which
 * separates 401 from other errors; exceptions are logged and passed to onError.
 */
package com.callelia.desktop.ui.screens.share

import com.callelia.desktop.AppFileLogger
import com.callelia.desktop.managers.AuthManager
import com.callelia.desktop.network.HttpApiClient
import io.ktor.client.plugins.onUpload
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.OutgoingContent
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.util.cio.readChannel
import io.ktor.utils.io.ByteReadChannel
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/**
 * Uploads a video to YouTube with the signed-in account, as a resumable upload: a first request
 * opens the upload session with the video's title, description and privacy, and the file is then
 * sent to the session's address in one request. The upload address is the system property
 * [UPLOAD_URL_PROPERTY], YouTube's own by default. How it goes is told to an [UploadListener].
 */
class YouTubeUploader {
    /** The running upload; [cancel] stops it. */
    private var currentJob: Job? = null

    /**
     * Uploads [filePath] and returns once it ended: completed (with the new video's id), failed,
     * refused, or cancelled (the listener is not told then). A refused sign-in (HTTP 401, or no
     * token that holds) ends with onSessionExpired; any other refusal with onError, its message
     * starting with the HTTP status ("403 Forbidden ...").
     */
    suspend fun uploadVideo(filePath: String, title: String, description: String, privacy: String, listener: UploadListener) {
        // A new scope on Dispatchers.IO runs the upload, so the network and file work leaves the
        // caller's thread. The join below keeps the call suspended until the job ends.
        val job = CoroutineScope(Dispatchers.IO).launch {
            try {
                upload(File(filePath), title, description, privacy, listener)
            } catch (e: CancellationException) {
                // Rethrown so that cancel() ends the job without the listener hearing onError.
                throw e
            } catch (e: Exception) {
                AppFileLogger.logException(e, "YouTubeUploader: upload of $filePath failed")
                listener.onError(e)
            }
        }
        // Each call replaces the job, so cancel() reaches only the most recent upload.
        currentJob = job
        job.join()
    }

    fun cancel() {
        currentJob?.cancel()
    }

    private suspend fun upload(file: File, title: String, description: String, privacy: String, listener: UploadListener) {
        // Without a token the listener hears onSessionExpired, nothing is sent and
        // onInitiationStarted is never called.
        val token = AuthManager.getYoutubeAccessToken() ?: return listener.onSessionExpired()
        listener.onInitiationStarted()
        // The body is shaped {"snippet":{"title":…,"description":…},"status":{"privacyStatus":…}},
        // with privacy passed through as given.
        val metadata = buildJsonObject {
            putJsonObject("snippet") {
                put("title", title)
                put("description", description)
            }
            putJsonObject("status") { put("privacyStatus", privacy) }
        }
        // The system property, when set, replaces the endpoint; it is read again on every upload.
        val session = HttpApiClient.clientProvider.post(System.getProperty(UPLOAD_URL_PROPERTY, "https://www.googleapis.com/upload/youtube/v3/videos")) {
            parameter("uploadType", "resumable")
            parameter("part", "snippet,status")
            bearerAuth(token)
            // The X-Upload-* headers announce the file's size and type before any bytes go out;
            // this request's body is only the metadata JSON.
            header("X-Upload-Content-Length", file.length())
            header("X-Upload-Content-Type", VIDEO_TYPE)
            contentType(ContentType.Application.Json)
            setBody(metadata.toString())
        }
        if (!session.status.isSuccess()) return refused(session, listener)
        // The session address comes only from the Location header. A success without one throws,
        // and uploadVideo's catch reports it through onError.
        val sessionUrl = session.headers[HttpHeaders.Location] ?: throw IllegalStateException("The upload session has no address")
        listener.onInitiationComplete()

        val response = HttpApiClient.clientProvider.put(sessionUrl) {
            bearerAuth(token)
            setBody(FileContent(file))
            // The percent is whole-number: 2,500,000 of 10,000,000 bytes gives 25. Multiplying
            // before dividing keeps the precision, and a total of 0 skips the callback instead of
            // dividing by zero.
            onUpload { bytesSent, contentLength ->
                val total = contentLength ?: file.length()
                if (total > 0) listener.onProgress((bytesSent * 100 / total).toInt(), bytesSent, total)
            }
        }
        if (!response.status.isSuccess()) return refused(response, listener)
        // A success answer must be a JSON object carrying an id. Any other shape makes the cast or
        // the lookup throw, which ends in onError.
        val video = Json.parseToJsonElement(response.bodyAsText()) as JsonObject
        val videoId = video["id"]?.jsonPrimitive?.content ?: throw IllegalStateException("The upload's answer has no video id")
        listener.onUploadComplete(videoId)
    }

    /**
     * The body is read for both the log line and the error message; only 401 counts as an expired
     * session.
     */
    private suspend fun refused(response: HttpResponse, listener: UploadListener) {
        val body = response.bodyAsText()
        AppFileLogger.log("YouTubeUploader: refused: ${response.status} $body")
        if (response.status == HttpStatusCode.Unauthorized) listener.onSessionExpired()
        else listener.onError(Exception("${response.status} $body"))
    }

    /** The file as a request body, read as it is sent. */
    private class FileContent(private val file: File) : OutgoingContent.ReadChannelContent() {
        /**
         * The size is taken once, when the content is built, and is sent as the body's length.
         */
        override val contentLength: Long = file.length()
        override val contentType: ContentType = ContentType.parse(VIDEO_TYPE)
        /**
         * Each call opens a new channel on the file, so the body is read from disk as it is sent.
         */
        override fun readFrom(): ByteReadChannel = file.readChannel()
    }

    companion object {
        const val UPLOAD_URL_PROPERTY = "callelia.youtube.upload.url"
        /**
         * The same generic type is announced in the session request and set on the file body.
         */
        private const val VIDEO_TYPE = "video/*"
    }
}
