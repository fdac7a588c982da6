package com.callelia.desktop.utils.win

import com.callelia.desktop.managers.AnalyticEvent
import com.callelia.desktop.managers.AnalyticsManager
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * A utility class for updating the Callelia Windows application.
 *
 * This class provides functionality to launch the application update process
 * from an MSI installer.
 *
 * @property msiPath The path to the MSI installer file.
 */
class AppUpdaterWin(private val msiPath: String) {

    companion object {
        private const val APP_NAME = "CalleliaPlus.exe"
    }

    /**
     * Launches the application update process.
     *
     * This function starts a coroutine in the IO dispatcher that:
     * 1. Checks that the MSI installer exists.
     * 2. Runs a cmd.exe command that kills the running application and
     *    installs the MSI package passively without restarting.
     * 3. Tracks an analytics event, then prints the command's output and waits
     *    for the command to finish.
     *
     * @throws IllegalArgumentException inside the coroutine if the MSI file does not exist.
     */
    fun launchUpdate() {
        val appPath = "C:\\Program Files\\CalleliaPlus\\CalleliaPlus.exe"

        CoroutineScope(Dispatchers.IO).launch {

            // With cmd's "&&", msiexec runs only if taskkill exits with success, so the install is
            // skipped when no running CalleliaPlus.exe is found and killed.
            var command = arrayOf(
                "cmd.exe", "/c",
                "taskkill", "/F", "/IM", APP_NAME,
                "&&", "msiexec", "/i", "\"$msiPath\"", "/passive", "/norestart"
            )
            println(command)

            // Fail if the MSI installer is missing
            val msiFile = File(msiPath)
            // Thrown inside launch, this reaches the coroutine's exception handling, not the
            // caller of launchUpdate.
            if (!msiFile.exists()) {
                throw IllegalArgumentException("MSI not found: ${msiFile.absolutePath}")
            }

            try {
                // Tracked before the command runs: its taskkill ends this app before the output
                // below is read to its end.
                AnalyticsManager.trackEvent(AnalyticEvent.APP_UPDATE, hashMapOf("step" to "relaunching"))

                //execute command
                val process = Runtime.getRuntime().exec(command);

                val stdOutput = BufferedReader(InputStreamReader(process.getInputStream()))
                val stdError = BufferedReader(InputStreamReader(process.getErrorStream()))

                // readText blocks until the stream closes, that is until the command chain has
                // finished.
                println(stdOutput.readText())
                println(stdError.readText())

                // Wait for the process to complete
                val exitCode = process.waitFor()
                println("Process exited with code: $exitCode")

            } catch (e: Exception) {
                throw e
            }
        }
    }
}
