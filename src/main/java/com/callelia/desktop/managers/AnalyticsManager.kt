/*
 * Routes the app's reporting: events, screen views and issues go only to the app log, while
 * exceptions and log uploads also go to Sentry once it is on. The isSentryEnabled getter starts
 * Sentry the first time a report finds the DSN property set. Sending logs closes the log file
 * first, so the attached file holds every line written so far.
 */
package com.callelia.desktop.managers

import com.callelia.desktop.AppFileLogger
import com.callelia.desktop.LogLevel
import io.sentry.Attachment
import io.sentry.Sentry
import io.sentry.protocol.User

/**
 * Records analytics events in the app log, and sends the log to Sentry. Sentry's DSN is the
 * system property [SENTRY_DSN_PROPERTY]; without one nothing is sent.
 */
object AnalyticsManager {
    const val SENTRY_DSN_PROPERTY = "callelia.sentry.dsn"
    private const val SENTRY_FLUSH_MS = 10_000L

    private var isSentryStarted = false

    /** Sentry starts at the first report made with a DSN set; a report before that does not keep it off. */
    private val isSentryEnabled: Boolean
        get() = synchronized(this) {
            // A missing property reads as blank, which leaves Sentry off for this check only.
            val dsn = System.getProperty(SENTRY_DSN_PROPERTY).orEmpty()
            if (!isSentryStarted && dsn.isNotBlank()) {
                // Runs at most once per run, under the object's lock; the release name comes from
                // SettingsManager.getVersionFull.
                Sentry.init { options ->
                    options.dsn = dsn
                    options.release = SettingsManager.getVersionFull()
                }
                isSentryStarted = true
            }
            isSentryStarted
        }

    fun trackEvent(event: AnalyticEvent, parameters: HashMap<String, String>? = null) {
        AppFileLogger.log("[analytics] event '${event.type}' ${parameters.orEmpty()}")
    }

    fun trackScreenView(type: String) {
        trackEvent(AnalyticEvent.SCREEN_VIEW, hashMapOf("screen" to type))
    }

    fun trackIssue(message: String) {
        AppFileLogger.log("[analytics] issue: $message", LogLevel.WARN)
    }

    /** Reports an exception that was caught, with its stack trace in the log. */
    fun trackException(throwable: Throwable) {
        AppFileLogger.logException(throwable, "[analytics] exception")
        if (isSentryEnabled) Sentry.captureException(throwable)
    }

    /** Reports an exception raised away from the screen's thread (an export's work). */
    fun trackThreadException(throwable: Throwable) = trackException(throwable)

    /** Sends the log after a failed export, the crash log written into the cache's logs folder included. */
    fun sendExportFailLogsToSentry(message: String) {
        sendLogsToSentry(message)
    }

    /**
     * add returns false for a reason already seen, so each reason sends at most once per run, even
     * when that first attempt found no DSN.
     */
    private val flaggedReasons = java.util.concurrent.ConcurrentHashMap.newKeySet<String>()

    /** Sends the log, naming [reason], the first time in a run that the reason comes up. */
    fun flagLogsForSending(reason: String) {
        if (flaggedReasons.add(reason)) sendLogsToSentry(reason)
    }

    /**
     * Sends the app log to Sentry as an attachment of a message naming [reason]; [userEmail], when
     * given, goes with it so that support can answer. Returns whether it was sent.
     */
    fun sendLogsToSentry(reason: String, userEmail: String? = null): Boolean {
        // Logged before the file is closed, so this line is inside the attachment.
        AppFileLogger.log("[sentry] Sending logs: $reason")
        if (!isSentryEnabled) {
            AppFileLogger.log("[sentry] No DSN set ($SENTRY_DSN_PROPERTY): logs not sent", LogLevel.WARN)
            return false
        }
        // Closing the writer puts every buffered line into the attached file; the next log reopens
        // it.
        AppFileLogger.closeGracefully()
        Sentry.captureMessage(reason) { scope ->
            scope.addAttachment(Attachment(AppFileLogger.logFile.path))
            if (!userEmail.isNullOrBlank()) scope.user = User().apply { email = userEmail }
        }
        // Blocks the caller for up to SENTRY_FLUSH_MS (10 s) while queued events go out; the true
        // below means the message was handed to Sentry, not that it was delivered.
        Sentry.flush(SENTRY_FLUSH_MS)
        return true
    }
}
