/*
 * Installs an MSI update over the running Windows app and relaunches it, from a background IO
 * coroutine. launchUpdate builds one cmd.exe command that chains taskkill, msiexec and start with
 * &&, so each step runs only when the step before it succeeds. It checks that the MSI exists,
 * records an analytics event, then runs the command and prints its output and exit code.
 */
package com.callelia.desktop.utils.win

import com.callelia.desktop.managers.AnalyticEvent
import com.callelia.desktop.managers.AnalyticsManager
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class AppUpdaterWin(private val msiPath: String) {

    companion object {
        /**
         * Image name given to taskkill /IM, so every process with this name is force-ended,
         * including this app.
         */
        private const val APP_NAME = "CalleliaPlus.exe"
    }

    fun launchUpdate(){
        // Fixed install location that start relaunches once msiexec is done. It is wrapped in
        // quotes when the command is built because the path contains a space.
        val appPath = "C:\\Program Files\\CalleliaPlus\\CalleliaPlus.exe"
        // The IO dispatcher keeps the blocking exec, stream reads and waitFor off the caller's
        // thread, so launchUpdate returns at once.
        CoroutineScope(Dispatchers.IO).launch {
            // Kill the running app, install the MSI, then relaunch the app
            val command = arrayOf(
                "cmd.exe",
                "/c",
                "taskkill",
                "/F",
                "/IM",
                APP_NAME,
                "&&",
                "msiexec",
                "/i",
                "\"$msiPath\"",
                "/update",
                "/passive",
                "/norestart",
                "&&",
                "start",
                "\"\"",
                "\"$appPath\""
            )
            println(command)

            val msiFile = File(msiPath)
            // This check comes before taskkill, so a missing MSI leaves the running app untouched.
            if (!msiFile.exists()) {
                throw IllegalArgumentException("MSI not found: ${msiFile.absolutePath}")
            }

            try {
                // Tracked before the command runs: its taskkill ends this app before the output
                // below is read to its end.
                AnalyticsManager.trackEvent(AnalyticEvent.APP_UPDATE, hashMapOf("step" to "relaunching"))
                // Start the process
                val process: Process = Runtime.getRuntime().exec(command)

                // Read output and error streams
                val reader = BufferedReader(InputStreamReader(process.inputStream))
                val errorReader = BufferedReader(InputStreamReader(process.errorStream))
                println(reader.readText())
                println(errorReader.readText())
                // Wait for process completion
                val exitCode = process.waitFor()
                println("Process exited with code: $exitCode")
            } catch (e: Exception) {
                throw e
            }
        }
    }

}
