package com.callelia.desktop.utils

import com.callelia.desktop.AppFileLogger

internal class TrimWithStreamCopyOutputCallback(
    private val callback: FFMpegUtils.FFMpegProgressCallback,
    private val progressParser: FFMpegProgressParser
) : CommandUtils.CommandOutputCallback {
    override fun didStart(process: Process) {
        callback.onProcessDidStart(process)
    }
    /**
     * Each line, including null, is logged and parsed, and the parser's result is passed on
     * unfiltered.
     */
    override fun onOutput(line: String?) {
        AppFileLogger.logVerbose("[FFMPEG][trimWithStreamCopy] $line")
        val progressInfo = progressParser.parseProgress(line)
        callback.onProgress(progressInfo)
    }
    override fun onComplete() {
        callback.onComplete()
    }
}
