/*
 * Arms a one-shot timer at start-up; if cancel has not run before it fires, reportStall logs every
 * thread's stack and reports the stall through AnalyticsManager. Both entry points are
 * synchronized on the object, so a second start replaces the earlier timer.
 */
package com.callelia.desktop

import com.callelia.desktop.managers.AnalyticsManager
import java.util.Timer
import kotlin.concurrent.schedule

/**
 * Reports a start-up that never finishes: [start] is called first thing in main, and the window's
 * start-up block calls [cancel] once every step has returned. If that has not happened within
 * [TIMEOUT_MS], the threads are dumped to the log and the stall is reported.
 */
object BootstrapWatchdog {
    private const val TIMEOUT_MS = 60_000L
    private var timer: Timer? = null

    @Synchronized
    fun start(timeoutMs: Long = TIMEOUT_MS) {
        timer?.cancel()
        // A daemon timer thread does not keep the JVM running after the app exits.
        timer = Timer("bootstrap-watchdog", true).apply {
            schedule(timeoutMs) { reportStall(timeoutMs) }
        }
    }

    @Synchronized
    fun cancel() {
        timer?.cancel()
        timer = null
    }

    private fun reportStall(timeoutMs: Long) {
        // Runs on the timer's thread; each thread gives its name, state and frames, and blank
        // lines separate the threads.
        val threads = Thread.getAllStackTraces().entries.joinToString("\n\n") { (thread, trace) ->
            "\"${thread.name}\" ${thread.state}\n" + trace.joinToString("\n") { "    at $it" }
        }
        AppFileLogger.log("[bootstrap] Start-up not finished after $timeoutMs ms\n$threads", LogLevel.ERROR)
        AnalyticsManager.trackIssue("Bootstrap stalled after $timeoutMs ms")
        AnalyticsManager.sendLogsToSentry("bootstrapStalled")
    }
}
