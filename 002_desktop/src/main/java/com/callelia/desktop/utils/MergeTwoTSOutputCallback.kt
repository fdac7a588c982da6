package com.callelia.desktop.utils

import com.callelia.desktop.AppFileLogger

internal class MergeTwoTSOutputCallback(
    private val callback: FFMpegUtils.FFMpegProgressCallback,
    private val progressParser: FFMpegProgressParser
) : CommandUtils.CommandOutputCallback {
    override fun didStart(process: Process) {
        callback.onProcessDidStart(process)
    }
    /**
     * Null lines are logged and parsed too, and whatever the parser returns is forwarded
     * unchanged.
     */
    override fun onOutput(line: String?) {
        AppFileLogger.logVerbose("[FFMPEG][mergeTwoTS] $line")
        val progressInfo = progressParser.parseProgress(line)
        callback.onProgress(progressInfo)
    }
    override fun onComplete() {
        callback.onComplete()
    }
}
