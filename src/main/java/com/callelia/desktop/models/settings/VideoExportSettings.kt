/*
 * Holds the user's video export choices as a serializable data class, flattens six of them into
 * string pairs, and turns the frame rate and quality choices into values for FFmpeg. The frame
 * rate from getFFMpegFrameRate can be passed to getFFMpegBitRate, which scales the quality's base
 * bitrate against 30 fps.
 */
package com.callelia.desktop.models.settings

import kotlinx.serialization.Serializable

@Serializable
data class VideoExportSettings(
    var calleliaBumper: Boolean = true,
    var gpuProcessing: Boolean = true,
    var muteExportAudio: Boolean = false,
    var exportQuality: ExportQuality = ExportQuality.MAXIMUM,
    var exportFrameRate: ExportFrameRate = ExportFrameRate.AUTO_DETECT,
    var playbackSpeed: Double = 1.0,
    var encoderOverride: String = "",
) {

    /**
     * Enum fields are stored by their name and the rest via toString, so booleans become "true" or
     * "false".
     */
    fun toHashMap(): HashMap<String, String> {
        return hashMapOf(
            "calleliaBumper" to this.calleliaBumper.toString(),
            "gpuProcessing" to this.gpuProcessing.toString(),
            "muteExportAudio" to this.muteExportAudio.toString(),
            "exportQuality" to this.exportQuality.name,
            "exportFrameRate" to this.exportFrameRate.name,
            "playbackSpeed" to this.playbackSpeed.toString()
        )
    }

    // get the export frame rate
    fun getFFMpegFrameRate(): Int {
        return when (this.exportFrameRate) {
            ExportFrameRate.FPS_30 -> 30
            ExportFrameRate.FPS_60 -> 60
            ExportFrameRate.FPS_120 -> 120
            // 0 stands for auto-detect; passed to getFFMpegBitRate, it gives "0k".
            ExportFrameRate.AUTO_DETECT -> 0
        }
    }

    // get the export bitrate
    fun getFFMpegBitRate(frameRate: Int): String {
        val baseBitrate = this.exportQuality.baseBitrate
        // With a base of 8000 at 60 fps, this gives 8000 * 2 = 16000, returned as "16000k"; toInt
        // drops any fraction.
        val adjustedBitrate = baseBitrate * (frameRate.toDouble() / 30)
        return "${adjustedBitrate.toInt()}k"
    }
}
