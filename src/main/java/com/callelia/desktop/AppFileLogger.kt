/*
 * Appends timestamped lines to one log file and prints each line to the console as well. log is
 * the only path that writes; logVerbose and logException just pick the level and build the text.
 * The file writer opens on the first log, stays open between calls and is shared under the
 * object's lock. closeGracefully drops the writer, so the next log opens the file again in append
 * mode.
 */
package com.callelia.desktop

import com.callelia.desktop.utils.FileUtils
import java.io.File
import java.io.FileWriter
import java.io.PrintWriter
import java.io.StringWriter
import java.io.Writer
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

enum class LogLevel {
    VERBOSE,
    INFO,
    WARN,
    ERROR,
}

/**
 * Writes the app log to [logFile] in the cache folder, and echoes it to the console. The file is
 * what AnalyticsManager attaches when logs are sent.
 */
object AppFileLogger {
    private val timeFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS")
    private var writer: Writer? = null

    val logFile: File
        get() = File(FileUtils.getTempFolder(), "callelia.log")

    fun log(message: String, level: LogLevel = LogLevel.INFO) {
        val line = "${LocalDateTime.now().format(timeFormat)} [$level] $message"
        println(line)
        synchronized(this) {
            try {
                // Append mode keeps the lines of earlier runs and the lines written before a
                // closeGracefully.
                val out = writer ?: FileWriter(logFile, true).buffered().also { writer = it }
                out.appendLine(line)
                // Flushing every line keeps the file up to date even though the writer stays open.
                out.flush()
            } catch (e: Exception) {
                System.err.println("AppFileLogger: ${e.message}")
            }
        }
    }

    fun logVerbose(message: String) = log(message, LogLevel.VERBOSE)

    fun logException(throwable: Throwable, message: String? = null) {
        val trace = StringWriter().also { throwable.printStackTrace(PrintWriter(it)) }
        // With no message, only the stack trace is logged.
        log(listOfNotNull(message, trace.toString()).joinToString("\n"), LogLevel.ERROR)
    }

    /** Flushes and closes the file; a later [log] opens it again. */
    fun closeGracefully() {
        synchronized(this) {
            try {
                writer?.close()
            } catch (_: Exception) {
            }
            writer = null
        }
    }
}
