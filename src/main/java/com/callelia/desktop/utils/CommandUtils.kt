/*
 * Starts external programs on the IO dispatcher in two ways. executeCommand waits for the program
 * to end and returns everything it printed on standard output as one string, reading standard
 * error beside it for the log. executeCommandWithProgress merges both streams and passes them line
 * by line to a CommandOutputCallback: didStart first, then onOutput for each line, then
 * onComplete.
 */
package com.callelia.desktop.utils

import com.callelia.desktop.AppFileLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.future.await
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Runs external programs (ffmpeg, ffprobe) and hands back what they print. */
object CommandUtils {
    /** Runs [command] and returns its standard output; standard error is logged. Empty on failure. */
    suspend fun executeCommand(command: List<String>): String = withContext(Dispatchers.IO) {
        try {
            val process = ProcessBuilder(command).start()
            val errors = StringBuilder()
            // Standard error is read on its own thread while this one reads standard output, so
            // neither pipe fills up and stalls the program.
            val errorReader = Thread { process.errorStream.bufferedReader().useLines { lines -> lines.forEach { errors.appendLine(it) } } }
            errorReader.start()
            val output = process.inputStream.bufferedReader().readText()
            process.waitFor()
            // Joined before errors is read, so the log holds all of standard error.
            errorReader.join()
            if (process.exitValue() != 0) {
                // Only the last 2000 characters are logged, and the output is still returned
                // despite the failing exit code.
                AppFileLogger.log("[command] ${command.first()} exited with ${process.exitValue()}: ${errors.toString().takeLast(2000)}")
            }
            output
        } catch (e: Exception) {
            AppFileLogger.logException(e, "[command] could not run ${command.first()}")
            ""
        }
    }

    /**
     * Runs [command] with its standard error joined to its output and hands [callback] each line
     * as it comes (ffmpeg ends its progress lines with a carriage return, which also ends a line
     * here). Returns once the program has ended and all its output was read, after onComplete.
     * Cancelling the calling coroutine ends the program, and onComplete is then not called.
     */
    suspend fun executeCommandWithProgress(command: List<String>, callback: CommandOutputCallback) = withContext(Dispatchers.IO) {
        val process = ProcessBuilder(command).redirectErrorStream(true).start()
        callback.didStart(process)
        // A child of this withContext that reads while the program runs; it ends when the merged
        // stream closes.
        val reader = launch { process.inputStream.bufferedReader().forEachLine { callback.onOutput(it) } }
        try {
            process.onExit().await()
        } finally {
            // Kills the program when the caller was cancelled (nothing once it has ended): ffmpeg
            // would otherwise flush its encoder first. Unlike Process.destroy this leaves its
            // output open, so the reader reads on to the end.
            process.toHandle().destroyForcibly()
        }
        reader.join()
        callback.onComplete()
    }

    /** What [executeCommandWithProgress] reports of the program it runs. */
    interface CommandOutputCallback {
        fun didStart(process: Process)
        fun onOutput(line: String?)
        fun onComplete()
    }
}
