/*
 * Sets up the main window: a minimum size, a global key dispatcher that sends playback keys to
 * WindowManager.keyListener, forwarding of placement changes to WindowManager.onWindowResize, and
 * one-time startup work, then draws MainContent in a dark Material theme. Key handling is gated by
 * WindowManager.enableKeyListeners, and startup ends by cancelling BootstrapWatchdog.
 */
package com.callelia.desktop

import androidx.compose.material.MaterialTheme
import androidx.compose.material.darkColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.window.FrameWindowScope
import com.callelia.desktop.managers.AuthManager
import com.callelia.desktop.managers.SettingsManager
import com.callelia.desktop.utils.FileUtils
import java.awt.Dimension
import java.awt.KeyboardFocusManager
import java.awt.event.KeyEvent
import kotlin.concurrent.thread
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import net.studioblueplanet.fitreader.FitReader

@Composable
fun FrameWindowScope.MainWindowContent() {
    // Runs on every recomposition, but assigning the same 1024x614 minimum again has no further
    // effect.
    window.minimumSize = Dimension(1024, 614)

    LaunchedEffect(Unit) {
        AppFileLogger.logVerbose("[bootstrap] Window first composition complete")
    }

    // The dispatcher sees key events before the focused component does; returning true consumes
    // the event, and returning false lets AWT deliver it as usual.
    LaunchedEffect(Unit) {
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher { event ->
            when {
                // Only KEY_PRESSED events are handled, and only while enableKeyListeners is true;
                // releases and typed events pass through. A matched key is consumed even when
                // keyListener is null.
                event.id == KeyEvent.KEY_PRESSED && WindowManager.enableKeyListeners -> {
                    when (event.keyCode) {
                    KeyEvent.VK_SPACE -> {
                        WindowManager.keyListener?.onSpacePressed()
                        true
                    }

                    KeyEvent.VK_ESCAPE -> {
                        WindowManager.keyListener?.onEscPressed()
                        true
                    }

                    // Shift+Left jumps backward and plain Left steps one frame back; the Right
                    // branch mirrors this going forward.
                    KeyEvent.VK_LEFT -> {
                        if (event.isShiftDown) {
                            WindowManager.keyListener?.onJumpBackward()
                        } else {
                            WindowManager.keyListener?.onPrevFrame()
                        }
                        true
                    }

                    KeyEvent.VK_RIGHT -> {
                        if (event.isShiftDown) {
                            WindowManager.keyListener?.onJumpForward()
                        } else {
                            WindowManager.keyListener?.onNextFrame()
                        }
                        true
                    }

                    else -> false
                }
                }

                else -> false
            }
        }
    }

    // Handle resize events with Launched effects. so for any changes to the placement field of the window state, we fire the onResize Event
    LaunchedEffect(WindowManager.windowState.placement) {
        snapshotFlow { WindowManager.windowState.placement } // this view simply makes sure we are only observing the placement
            .distinctUntilChanged() // Ignore duplicate values
            .onEach { WindowManager.onWindowResize(it) } // we need to make an update on window size change here
            .launchIn(this)
    }

    // One-time startup work once the window is shown
    LaunchedEffect("AppStarted") {
        AppFileLogger.logVerbose("[bootstrap] Compose window visible")
        NativeSplash.close()
        AppFileLogger.logVerbose("[bootstrap] Native splash closed")

        val resolvedVideoDirectory = FileUtils.ensureExportDirectory()
        SettingsManager.adoptResolvedExportDirectory(resolvedVideoDirectory)
        AppFileLogger.logVerbose("[bootstrap] Video directory ready")
        // Clears the app update file and the temporary video export folder left from an earlier
        // run.
        FileUtils.clearData(FileUtils.appUpdateFile)
        FileUtils.clearData(FileUtils.tempVideoExportFolder)
        AppFileLogger.logVerbose("[bootstrap] Stale data cleared")
        AuthManager.restoreStravaToken()
        AppFileLogger.logVerbose("[bootstrap] Strava token restored")

        // Initialize FitReader singleton on a background thread
        thread {
            FitReader.getInstance()
        }
        AppFileLogger.logVerbose("[bootstrap] AppStarted block complete")
        // Cancelling comes last, so the watchdog spans every startup step above; if an earlier
        // step throws, this line is not reached.
        BootstrapWatchdog.cancel()
    }

    MaterialTheme(colors = darkColors()) {
        MainContent()
    }
}
