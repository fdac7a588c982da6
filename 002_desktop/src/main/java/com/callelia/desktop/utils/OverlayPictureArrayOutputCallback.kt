package com.callelia.desktop.utils

import com.callelia.desktop.AppFileLogger
import kotlin.jvm.internal.Ref

internal class OverlayPictureArrayOutputCallback(
    private val ffmpegProcess: Ref.ObjectRef<Process?>,
    private val callback: FFMpegUtils.FFMpegProgressCallback,
    private val nvencDriverError: Ref.BooleanRef,
    private val progressParser: FFMpegProgressParser
) : CommandUtils.CommandOutputCallback {
    override fun didStart(process: Process) {
        // The process is stored in the shared reference first, so it is available to the
        // reference's holder before the callback returns.
        ffmpegProcess.element = process
        callback.onProcessDidStart(process)
    }
    override fun onOutput(line: String?) {
        AppFileLogger.logVerbose("[FFMPEG][overlayPictureArray] $line")
        // A null line fails the safe-call check, and nothing here resets the flag once it has been
        // set.
        if (line?.contains("Driver does not support the required nvenc API version") == true) {
            nvencDriverError.element = true
        }
        val progressInfo = progressParser.parseProgress(line)
        callback.onProgress(progressInfo)
    }
    override fun onComplete() {
    }
}
