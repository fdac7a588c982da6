package com.callelia.desktop.utils

import com.callelia.desktop.AppFileLogger
import kotlin.jvm.internal.Ref

internal class GenerateBumperVideoOutputCallback(
    private val ffmpegProcess: Ref.ObjectRef<Process?>,
    private val callback: FFMpegUtils.FFMpegProgressCallback,
    private val nvencDriverError: Ref.BooleanRef,
    private val progressParser: FFMpegProgressParser
) : CommandUtils.CommandOutputCallback {
    override fun didStart(process: Process) {
        // The shared reference receives the process before the callback hears of it, so whoever
        // holds the reference sees the same process.
        ffmpegProcess.element = process
        callback.onProcessDidStart(process)
    }
    override fun onOutput(line: String?) {
        AppFileLogger.logVerbose("[FFMPEG][generateBumperVideo] $line")
        // A null line fails this safe-call check and leaves the flag untouched; once set, the flag
        // stays true.
        if (line?.contains("Driver does not support the required nvenc API version") == true) {
            nvencDriverError.element = true
        }
        val progressInfo = progressParser.parseProgress(line)
        callback.onProgress(progressInfo)
    }
    override fun onComplete() {
    }
}
