package com.callelia.desktop.utils

import com.callelia.desktop.AppFileLogger
import kotlin.jvm.internal.Ref

internal class NormalizeVideoForConcatOutputCallback(
    private val ffmpegProcess: Ref.ObjectRef<Process?>,
    private val callback: FFMpegUtils.FFMpegProgressCallback,
    private val nvencDriverError: Ref.BooleanRef,
    private val progressParser: FFMpegProgressParser
) : CommandUtils.CommandOutputCallback {
    override fun didStart(process: Process) {
        // The process is published through the shared reference before the callback fires, so both
        // see the same process.
        ffmpegProcess.element = process
        callback.onProcessDidStart(process)
    }
    override fun onOutput(line: String?) {
        AppFileLogger.logVerbose("[FFMPEG][normalizeVideoForConcat] $line")
        // The flag only goes from false to true here, so one matching line is enough to mark the
        // whole run.
        if (line?.contains("Driver does not support the required nvenc API version") == true) {
            nvencDriverError.element = true
        }
        val progressInfo = progressParser.parseProgress(line)
        callback.onProgress(progressInfo)
    }
    override fun onComplete() {
    }
}
