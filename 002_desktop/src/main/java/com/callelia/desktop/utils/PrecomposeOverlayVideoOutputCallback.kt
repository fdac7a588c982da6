package com.callelia.desktop.utils

import com.callelia.desktop.AppFileLogger
import java.io.File

internal class PrecomposeOverlayVideoOutputCallback(
    private val callback: FFMpegUtils.FFMpegProgressCallback,
    private val progressParser: FFMpegProgressParser,
    private val concatFile: File
) : CommandUtils.CommandOutputCallback {
    override fun didStart(process: Process) {
        callback.onProcessDidStart(process)
    }
    override fun onOutput(line: String?) {
        AppFileLogger.logVerbose("[FFMPEG][precomposeOverlayVideo] $line")
        val progressInfo = progressParser.parseProgress(line)
        callback.onProgress(progressInfo)
    }
    override fun onComplete() {
        // The concat file is deleted before the caller is notified; a failed delete is ignored and
        // does not stop completion.
        concatFile.delete()
        callback.onComplete()
    }
}
