/*
 * Builds plain-text crash reports. buildCrashLog writes a header with the app version, the
 * operating system and the time, then the given lines. buildVideoDiagnostics writes the
 * export-specific text: the trim range, the three settings objects and one line per clip.
 */
package com.callelia.desktop.utils.diagnosticsTools

import com.callelia.desktop.managers.SettingsManager
import com.callelia.desktop.models.settings.VideoExportSettings
import com.callelia.desktop.models.settings.VideoOverlaySettings
import com.callelia.desktop.models.settings.VideoTramlineSettings
import com.callelia.desktop.models.video.Video
import java.time.LocalDateTime

/** The text of the log that goes with a failed export. */
object CrashLogDiagnostics {
    fun buildCrashLog(title: String, lines: List<String>): String = buildString {
        appendLine("=== $title ===")
        // The system properties describe the running JVM's operating system and architecture; the
        // version comes from SettingsManager.
        appendLine("App ${SettingsManager.getVersionFull()} on ${System.getProperty("os.name")} ${System.getProperty("os.version")} (${System.getProperty("os.arch")})")
        // Local time with no zone offset, written as LocalDateTime's ISO text.
        appendLine("Written ${LocalDateTime.now()}")
        lines.forEach { appendLine(it) }
    }

    fun buildVideoDiagnostics(
        videos: List<Video>,
        exportSettings: VideoExportSettings?,
        overlaySettings: VideoOverlaySettings?,
        tramlineSettings: VideoTramlineSettings?,
        trimmingVideoStart: Long,
        trimmingVideoEnd: Long,
    ): String = buildString {
        appendLine("Trim: $trimmingVideoStart..$trimmingVideoEnd ms")
        // Settings print through their toString, and a null setting appears as the word null.
        appendLine("Export settings: $exportSettings")
        appendLine("Overlay settings: $overlaySettings")
        appendLine("Tramline settings: $tramlineSettings")
        // Clips are numbered from 0 in list order. The activity field shows only whether activity
        // data is attached, not what it holds.
        videos.forEachIndexed { index, video ->
            val metadata = video.metadata
            appendLine(
                "Clip $index: ${video.name}, ${metadata.resolution}, ${metadata.formattedFrameRate}, " +
                    "${metadata.durationInMillis} ms, ${metadata.videoCodecName}/${metadata.audioCodecName}, " +
                    "trim ${video.trimStartMs}..${video.trimEndMs}, activity ${video.activityData != null}",
            )
        }
    }
}
