package com.callelia.desktop.utils

import com.callelia.desktop.AppFileLogger

internal class ConvertToTSOutputCallback(
    private val callback: FFMpegUtils.FFMpegProgressCallback,
    private val progressParser: FFMpegProgressParser
) : CommandUtils.CommandOutputCallback {
    override fun didStart(process: Process) {
        callback.onProcessDidStart(process)
    }
    /**
     * Every line, including null, is logged and handed to the parser, and the parsed result is
     * forwarded unfiltered.
     */
    override fun onOutput(line: String?) {
        AppFileLogger.logVerbose("[FFMPEG][convertToTS] $line")
        val progressInfo = progressParser.parseProgress(line)
        callback.onProgress(progressInfo)
    }
    override fun onComplete() {
        callback.onComplete()
    }
}
