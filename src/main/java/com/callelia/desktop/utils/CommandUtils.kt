package com.callelia.desktop.utils

import com.callelia.desktop.AppFileLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Runs external programs (ffmpeg, ffprobe) and hands back what they print. */
object CommandUtils {
    /** Runs [command] and returns its standard output; standard error is logged. Empty on failure. */
    suspend fun executeCommand(command: List<String>): String = withContext(Dispatchers.IO) {
        try {
            val process = ProcessBuilder(command).start()
            val errors = StringBuilder()
            val errorReader = Thread { process.errorStream.bufferedReader().useLines { lines -> lines.forEach { errors.appendLine(it) } } }
            errorReader.start()
            val output = process.inputStream.bufferedReader().readText()
            process.waitFor()
            errorReader.join()
            if (process.exitValue() != 0) {
                AppFileLogger.log("[command] ${command.first()} exited with ${process.exitValue()}: ${errors.toString().takeLast(2000)}")
            }
            output
        } catch (e: Exception) {
            AppFileLogger.logException(e, "[command] could not run ${command.first()}")
            ""
        }
    }
}
