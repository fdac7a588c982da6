/*
 * On Windows only, starts a delayed PowerShell call in a background coroutine that opens a Store
 * product page.
 */
package com.callelia.desktop.utils.win

import com.callelia.desktop.AppFileLogger
import com.callelia.desktop.utils.extensions.isWindows
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Gets Windows the H.265 (HEVC) decoder that it lacks out of the box, from the Microsoft Store. */
object HEVC {
    /** The Store's free "HEVC Video Extensions from Device Manufacturer". */
    private const val STORE_PAGE = "ms-windows-store://pdp/?ProductId=9N4WGH0Z6VHQ"

    /** Opens the codec's Store page after [delayMs], so the caller can leave its screen first. Windows only. */
    fun runInstallHEVCScript(delayMs: Long) {
        if (!isWindows()) return
        // A fresh scope for each call, so the call returns at once and the delay runs off the
        // caller's thread.
        CoroutineScope(Dispatchers.IO).launch {
            delay(delayMs)
            try {
                // Start-Process hands the ms-windows-store link to Windows' handler; waitFor waits
                // only for PowerShell, not for the Store.
                ProcessBuilder("powershell", "-NoProfile", "-Command", "Start-Process '$STORE_PAGE'").start().waitFor()
            } catch (e: Exception) {
                AppFileLogger.logException(e, "HEVC: could not open the Store")
            }
        }
    }
}
