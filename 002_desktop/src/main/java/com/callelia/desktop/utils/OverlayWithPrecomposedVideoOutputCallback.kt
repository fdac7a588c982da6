package com.callelia.desktop.utils

import com.callelia.desktop.AppFileLogger
import kotlin.jvm.internal.Ref

internal class OverlayWithPrecomposedVideoOutputCallback(
    private val ffmpegProcess: Ref.ObjectRef<Process?>,
    private val callback: FFMpegUtils.FFMpegProgressCallback,
    private val nvencDriverError: Ref.BooleanRef,
    private val progressParser: FFMpegProgressParser
) : CommandUtils.CommandOutputCallback {
    override fun didStart(process: Process) {
        // The shared reference gets the process before the callback runs, so the reference's
        // holder can reach it as soon as the process starts.
        ffmpegProcess.element = process
        callback.onProcessDidStart(process)
    }
    override fun onOutput(line: String?) {
        AppFileLogger.logVerbose("[FFMPEG][overlayWithPrecomposedVideo] $line")
        // The flag never goes back to false here, so a single matching line marks the whole run.
        if (line?.contains("Driver does not support the required nvenc API version") == true) {
            nvencDriverError.element = true
        }
        val progressInfo = progressParser.parseProgress(line)
        callback.onProgress(progressInfo)
    }
    override fun onComplete() {
    }
}
