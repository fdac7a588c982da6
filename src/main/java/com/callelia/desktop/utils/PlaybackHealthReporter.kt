/*
 * Each public report hands an event, message and issue label to send, which launches the work on
 * the IO dispatcher so the caller returns at once. gatherAndSend then reads memory, process, CPU
 * and load figures through OSHI and formats them into one map of strings. That map goes both to
 * analytics as event properties and to Sentry as a context, alongside tags. No state is kept
 * between reports, since every call builds its own SystemInfo. Any throwable raised while
 * gathering or sending is caught and only written to the file log.
 */
package com.callelia.desktop.utils

import com.callelia.desktop.AppFileLogger
import com.callelia.desktop.managers.AnalyticEvent
import com.callelia.desktop.managers.AnalyticsManager
import com.callelia.desktop.managers.SettingsManager
import io.sentry.Sentry
import io.sentry.SentryLevel
import io.sentry.protocol.User
import java.util.Locale
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import oshi.SystemInfo

/**
 * Reports playback health to analytics and Sentry together with a system profile.
 *
 * Every report carries the same system context (RAM, CPU model/frequency/cores,
 * current CPU load) plus the measured FPS, so choppiness can be correlated with
 * the hardware profile.
 *
 * Event capture uses Sentry.captureMessage at warning level, not captureException:
 * choppy playback isn't an exception.
 */
object PlaybackHealthReporter {

    /**
     * These are binary units, so 8589934592 bytes formats as "8.0 GB".
     */
    private const val BYTES_PER_GB = 1024.0 * 1024.0 * 1024.0
    private const val BYTES_PER_MB = 1024.0 * 1024.0
    private const val HZ_PER_GHZ = 1_000_000_000.0
    private const val PERCENT = 100.0
    private const val CPU_LOAD_SAMPLE_MS = 500L
    private const val MSG_CHOPPY = "Choppy playback detected — offered lower preview quality"
    private const val MSG_RECOVERED = "Playback sampled after choppy — quality lowered"

    /** Choppy playback was detected and a lower preview quality was offered. */
    fun reportChoppyPlayback(renderedFps: Double, sourceFps: Double, clockBehind: Boolean) =
        send(
            AnalyticEvent.PLAYBACK_CHOPPY,
            MSG_CHOPPY,
            "choppy", renderedFps, sourceFps, clockBehind,
        )

    /** Playback was sampled after choppy playback led to a lower quality. */
    fun reportPlaybackRecovered(renderedFps: Double, sourceFps: Double, clockBehind: Boolean) =
        send(
            AnalyticEvent.PLAYBACK_AFTER_CHOPPY,
            MSG_RECOVERED,
            "recovery", renderedFps, sourceFps, clockBehind,
        )

    /**
     * A fresh CoroutineScope with no parent job is made per call, and nothing in this object
     * cancels it or waits for it.
     */
    private fun send(
        event: AnalyticEvent,
        message: String,
        issue: String,
        renderedFps: Double,
        sourceFps: Double,
        clockBehind: Boolean,
    ) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                gatherAndSend(event, message, issue, renderedFps, sourceFps, clockBehind)
            } catch (t: Throwable) {
                // Catching Throwable keeps an OSHI, analytics or Sentry failure inside the
                // coroutine, so that report is dropped and only logged.
                AppFileLogger.log("PlaybackHealthReporter failed: $t")
            }
        }
    }

    private fun gatherAndSend(
        event: AnalyticEvent,
        message: String,
        issue: String,
        renderedFps: Double,
        sourceFps: Double,
        clockBehind: Boolean,
    ) {
        val si = SystemInfo()
        val hal = si.hardware
        val mem = hal.memory
        val cpu = hal.processor
        val proc = cpu.processorIdentifier

        // --- System ---
        val totalRam = mem.total
        val availRam = mem.available
        // The clamp turns a negative difference into 0 and shows it as "0.0 GB", because
        // formatGigabytes would print any negative value as "unknown".
        val usedRam = (totalRam - availRam).coerceAtLeast(0L)

        val pid = si.operatingSystem.processId
        // -1 marks a failed or null process lookup and is later printed as "unknown".
        val appRss = runCatching { si.operatingSystem.getProcess(pid)?.residentSetSize ?: -1L }
            .getOrDefault(-1L)
        val rt = Runtime.getRuntime()
        // This is the heap in use within the currently allocated heap, not measured against the
        // maximum heap.
        val jvmHeapUsed = rt.totalMemory() - rt.freeMemory()

        // getSystemCpuLoad blocks for the sample window; we're on an IO dispatcher.
        val sysCpuLoad = runCatching { cpu.getSystemCpuLoad(CPU_LOAD_SAMPLE_MS) }
            .getOrDefault(-1.0)

        // --- CPU ---
        val physicalCores = cpu.physicalProcessorCount
        val logicalCores = cpu.logicalProcessorCount
        // A non-positive maxFreq falls back to the vendor frequency. If that is also non-positive,
        // maxFreqGhz is -1, the context shows "unknown" and the cpu_max_ghz tag is skipped. For
        // example, 3600000000 Hz gives "3.60 GHz" in the context and "3.6" as the tag.
        val maxFreqHz = cpu.maxFreq.takeIf { it > 0 } ?: proc.vendorFreq
        val maxFreqGhz = if (maxFreqHz > 0) maxFreqHz / HZ_PER_GHZ else -1.0
        val quality = SettingsManager.settings.videoPreviewQuality.title

        // linkedMapOf keeps this insertion order for the Sentry context, while the HashMap copy
        // passed to analytics does not keep any order.
        val context = linkedMapOf(
            "Total RAM" to formatGigabytes(totalRam),
            "Used RAM" to formatGigabytes(usedRam),
            "Available RAM" to formatGigabytes(availRam),
            "App resident memory" to formatGigabytes(appRss),
            "JVM heap used" to formatMegabytes(jvmHeapUsed),
            "CPU" to proc.name,
            "CPU max frequency" to formatGhz(maxFreqGhz),
            "Physical cores" to physicalCores.toString(),
            "Logical cores" to logicalCores.toString(),
            "System CPU load" to formatPercent(sysCpuLoad),
            "Preview quality" to quality,
            "Rendered FPS" to renderedFps.roundToInt().toString(),
            "Source FPS" to sourceFps.roundToInt().toString(),
            "Clock behind real-time" to clockBehind.toString(),
        )

        // Analytics event carrying the context above as its properties.
        AnalyticsManager.trackEvent(event, HashMap(context))

        // Sentry — a warning-level message, not an exception event.
        Sentry.captureMessage(message) { scope ->
            scope.level = SentryLevel.WARNING
            // Reports from the same machine carry the same user id, taken from the hardware UUID.
            scope.user = User().apply { id = si.hardware.computerSystem.hardwareUUID }
            scope.setContexts("Playback Health", context)
            scope.setTag("playback_issue", issue)
            scope.setTag("preview_quality", quality)
            scope.setTag("cpu_logical_cores", logicalCores.toString())
            scope.setTag("cpu_physical_cores", physicalCores.toString())
            // This is rounded to whole binary gigabytes, so 17179869184 bytes becomes "16".
            scope.setTag("total_ram_gb", (totalRam / BYTES_PER_GB).roundToInt().toString())
            scope.setTag("cpu_model", proc.name)
            if (maxFreqGhz > 0) scope.setTag("cpu_max_ghz", "%.1f".format(Locale.US, maxFreqGhz))
        }
    }

    /**
     * Locale.US fixes the decimal point so output does not depend on the system locale, and the
     * negative sentinels become "unknown".
     */
    private fun formatGigabytes(bytes: Long): String =
        if (bytes < 0) "unknown" else "%.1f GB".format(Locale.US, bytes / BYTES_PER_GB)

    private fun formatMegabytes(bytes: Long): String =
        if (bytes < 0) "unknown" else "%.0f MB".format(Locale.US, bytes / BYTES_PER_MB)

    /**
     * Zero is also treated as unknown here, matching the -1 that gatherAndSend produces.
     */
    private fun formatGhz(value: Double): String =
        if (value <= 0) "unknown" else "%.2f GHz".format(Locale.US, value)

    /**
     * load is a fraction, so 0.42 prints as "42%", and the -1.0 from a failed sample prints as
     * "unknown".
     */
    private fun formatPercent(load: Double): String =
        if (load < 0) "unknown" else "%.0f%%".format(Locale.US, load * PERCENT)
}
