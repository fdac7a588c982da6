package com.callelia.desktop.utils

import com.callelia.desktop.AppFileLogger
import java.io.File

internal class ConcatWithBumperOutputCallback(
    private val callback: FFMpegUtils.FFMpegProgressCallback,
    private val progressParser: FFMpegProgressParser,
    private val mainTs: File,
    private val bumperTs: File
) : CommandUtils.CommandOutputCallback {
    override fun didStart(process: Process) {
        callback.onProcessDidStart(process)
    }
    override fun onOutput(line: String?) {
        AppFileLogger.logVerbose("[FFMPEG][concatWithBumper] $line")
        val progressInfo = progressParser.parseProgress(line)
        callback.onProgress(progressInfo)
    }
    override fun onComplete() {
        // Both intermediate TS files are deleted before the caller is notified, so its completion
        // handler sees them already removed; delete failures go unreported.
        mainTs.delete()
        bumperTs.delete()
        callback.onComplete()
    }
}
