package com.callelia.desktop.utils

import com.callelia.desktop.AppFileLogger
import java.io.File

internal class MergeVideosOutputCallback(
    private val callback: FFMpegUtils.FFMpegProgressCallback,
    private val progressParser: FFMpegProgressParser,
    private val tempFileList: File
) : CommandUtils.CommandOutputCallback {
    override fun didStart(process: Process) {
        callback.onProcessDidStart(process)
    }
    override fun onOutput(line: String?) {
        AppFileLogger.logVerbose("[FFMPEG][mergeVideos] $line")
        val progressInfo = progressParser.parseProgress(line)
        callback.onProgress(progressInfo)
    }
    override fun onComplete() {
        // The list file is removed before the caller is notified, and the delete result is
        // ignored.
        tempFileList.delete()
        callback.onComplete()
    }
}
