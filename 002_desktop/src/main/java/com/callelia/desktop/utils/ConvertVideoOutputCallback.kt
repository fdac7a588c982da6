package com.callelia.desktop.utils

import com.callelia.desktop.AppFileLogger
import kotlin.jvm.internal.Ref

internal class ConvertVideoOutputCallback(
    private val ffmpegProcess: Ref.ObjectRef<Process?>,
    private val callback: FFMpegUtils.FFMpegProgressCallback,
    private val nvencDriverError: Ref.BooleanRef,
    private val progressParser: FFMpegProgressParser
) : CommandUtils.CommandOutputCallback {
    override fun didStart(process: Process) {
        // The process is stored in the shared reference before the callback runs, so the
        // reference's holder can reach it from then on.
        ffmpegProcess.element = process
        callback.onProcessDidStart(process)
    }
    override fun onOutput(line: String?) {
        AppFileLogger.logVerbose("[FFMPEG][convertVideo] $line")
        // The flag is only ever set to true, so a later line can never clear an earlier driver
        // error.
        if (line?.contains("Driver does not support the required nvenc API version") == true) {
            nvencDriverError.element = true
        }
        val progressInfo = progressParser.parseProgress(line)
        callback.onProgress(progressInfo)
    }
    override fun onComplete() {
    }
}
