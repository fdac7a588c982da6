/*
 * Keeps the desktop app's single window state: placement, position and size are read from user
 * preferences at startup and written back by saveWindowState. Two full-screen flags are exposed as
 * StateFlows. toggleFullScreen sets them on request, and onWindowResize syncs the first one from
 * placement changes on video screens, then calls didFullScreenUpdate. On macOS full screen uses
 * the Fullscreen placement; elsewhere a floating window is maximized, and its earlier size and
 * position are restored shortly after exit. The object's fields are shared state, so the toggle
 * and the resize callback each read what the other wrote.
 */
package com.callelia.desktop

import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState
import com.callelia.desktop.managers.SettingsManager
import com.callelia.desktop.utils.extensions.isMacOs
import java.util.prefs.Preferences
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

object WindowManager {
    /**
     * Values live in a per-user preferences node, so they survive restarts.
     */
    private val prefs = Preferences.userRoot().node("CalleliaPlusWindowPrefs")

    private val savedPlacementName = prefs.get("placement", WindowPlacement.Floating.name)
    /**
     * An unknown stored name falls back to Floating instead of throwing.
     */
    private val savedPlacement = runCatching { WindowPlacement.valueOf(savedPlacementName) }.getOrDefault(WindowPlacement.Floating)
    /**
     * Int.MIN_VALUE marks a coordinate that was never saved; the position is used only when both x
     * and y were saved, otherwise the window is centred.
     */
    private val savedX = prefs.getInt("x", Int.MIN_VALUE)
    private val savedY = prefs.getInt("y", Int.MIN_VALUE)
    private val savedWidth = prefs.getInt("width", 1280)
    private val savedHeight = prefs.getInt("height", 768)


    val windowState: WindowState = run {

        // Only Maximized is carried over; any other saved placement opens as Floating.
        val placement = if(savedPlacement == WindowPlacement.Maximized) WindowPlacement.Maximized else WindowPlacement.Floating

        val position = if(savedX != Int.MIN_VALUE && savedY != Int.MIN_VALUE) {
            WindowPosition(savedX.dp, savedY.dp)
        } else {
            WindowPosition(Alignment.Center)
        }


        WindowState(
            placement = placement,
            isMinimized = false,
            position = position,
            size = DpSize(savedWidth.dp, savedHeight.dp)
        )
    }

    fun saveWindowState() {
        // Full-screen states are never persisted, so the stored values stay those from before full
        // screen.
        if (windowState.placement == WindowPlacement.Fullscreen) return

        prefs.put("placement", windowState.placement.name)
        // Bounds are stored only while floating, so maximizing keeps the last floating bounds. For
        // example, a 1000x700 window that is maximized and then saved stores Maximized and still
        // 1000x700.
        if (windowState.placement == WindowPlacement.Floating) {
            // toInt truncates fractional dp, so 1000.7 is stored as 1000.
            prefs.putInt("width", windowState.size.width.value.toInt())
            prefs.putInt("height", windowState.size.height.value.toInt())
            // An aligned position, such as the centred default, leaves the previously stored x and
            // y untouched.
            when (val pos = windowState.position) {
                is WindowPosition.Absolute -> {
                    prefs.putInt("x", pos.x.value.toInt())
                    prefs.putInt("y", pos.y.value.toInt())
                }

                else -> {
                    // nothing to do
                }
            }
        }
    }

    private var oldPosition: WindowPosition = windowState.position
    private var oldSize: DpSize = windowState.size
    /**
     * Starts as Floating, so an initial Floating report to onWindowResize returns early.
     */
    private var oldPlacement: WindowPlacement = WindowPlacement.Floating


    var version: String = SettingsManager.getVersionFull()
    private val _isFullScreen = MutableStateFlow(false)
    val isFullScreen: StateFlow<Boolean> = _isFullScreen

    private val _isVideoPlayerFullScreen = MutableStateFlow(false)
    val isVideoPlayerFullScreen: StateFlow<Boolean> = _isVideoPlayerFullScreen
    var enableKeyListeners: Boolean = true

    var keyListener : WindowManagerKeyListener? = null
    var isVideoScreen: Boolean = false

    /**
     * Holds the placement from before full screen; both platforms read it on exit.
     */
    internal var placementBeforeVideoFullscreen: WindowPlacement = WindowPlacement.Floating
    private var sizeBeforeVideoFullscreen = windowState.size
    private var positionBeforeVideoFullscreen = windowState.position

    var didFullScreenUpdate: (()->Unit)? = null

    fun toggleFullScreen(isFullScreen: Boolean) {
        // A request matching the current flag does nothing. Otherwise flipping the flag equals
        // setting it to the argument, and the video flag mirrors it.
        if (_isFullScreen.value != isFullScreen) {
            val size = windowState.size

            println("toggleFullScreen: $size")
            _isFullScreen.value = !_isFullScreen.value
            _isVideoPlayerFullScreen.value = _isFullScreen.value
            
            if (_isFullScreen.value) {
                // Entering full screen
                if (isMacOs()) {
                    // Standard Fullscreen on Mac
                    placementBeforeVideoFullscreen = windowState.placement
                    windowState.placement = WindowPlacement.Fullscreen
                } else {
                    // Remember the current window so it can be restored on exit
                    placementBeforeVideoFullscreen = windowState.placement
                    sizeBeforeVideoFullscreen = windowState.size
                    positionBeforeVideoFullscreen = windowState.position

                    // Outside macOS a floating window is maximized instead of going fullscreen.
                    if (windowState.placement == WindowPlacement.Floating) {
                        // A window that is already maximized stays maximized, and on exit it is
                        // set back to Maximized.
                        windowState.placement = WindowPlacement.Maximized
                    }
                }
            } else {
                // Exiting full screen
                if (isMacOs()) {
                    // On macOS only the placement is restored; size and position are not set here.
                    windowState.placement = placementBeforeVideoFullscreen
                } else {
                    val targetSize = sizeBeforeVideoFullscreen
                    val targetPosition = positionBeforeVideoFullscreen
                    
                    if (placementBeforeVideoFullscreen == WindowPlacement.Maximized) {
                        windowState.placement = WindowPlacement.Maximized
                    } else {
                        windowState.placement = WindowPlacement.Floating
                        // Size and position are applied about 50 ms after switching to Floating,
                        // on the main dispatcher, with the size and position captured before the
                        // launch. A toggle back into full screen meanwhile leaves the restore undone.
                        GlobalScope.launch(Dispatchers.IO) {
                            // The sleep blocks an IO thread rather than the main one. Switching to
                            // Floating happens at once, and the saved bounds are applied about 50
                            // ms later on Main.
                            Thread.sleep(50)
                            withContext(Dispatchers.Main) {
                                if (_isFullScreen.value) return@withContext
                                windowState.placement = placementBeforeVideoFullscreen
                                windowState.size = targetSize
                                windowState.position = targetPosition
                            }
                        }
                    }
                }
            }
        }
    }

    fun onWindowResize(state: WindowPlacement) {
        // Repeated reports of the same placement are ignored.
        if(oldPlacement == state) return
        oldPlacement = state
        // Bounds are snapshotted while the full-screen flag is set or when the window enters the
        // Fullscreen placement.
        if(_isFullScreen.value || state == WindowPlacement.Fullscreen) {
            oldSize = windowState.size
            oldPosition = windowState.position
        }

        println("onWindowResize: $state")

        // The flag is synced only on video screens; elsewhere this method only records the
        // placement.
        if(isVideoScreen) {
            if(isMacOs()) {
                val isCurrentlyFullScreen = state == WindowPlacement.Fullscreen
                if(isCurrentlyFullScreen != _isFullScreen.value) {
                    _isFullScreen.update { isCurrentlyFullScreen }
                    didFullScreenUpdate?.invoke()
                }

            } else {
                // Only Fullscreen and Floating change the flag. Maximized leaves it alone, so the
                // maximize done by toggleFullScreen does not clear it. The video flag is not
                // touched here.
                if (state == WindowPlacement.Fullscreen && !_isFullScreen.value) {
                    _isFullScreen.update { true }
                    didFullScreenUpdate?.invoke()
                } else if (state == WindowPlacement.Floating && _isFullScreen.value) {
                    _isFullScreen.update { false }
                    didFullScreenUpdate?.invoke()
                }
            }
        }
    }

    fun fixJFXLayout() {
        GlobalScope.launch(Dispatchers.IO) {
            Thread.sleep(50)
            withContext(Dispatchers.Main) {
                // Nudge the window size so the embedded content lays itself out again
                val size = windowState.size
                // Widened by 1 dp, then the original size is put back after a frame, so the window
                // sees the change.
                windowState.size = DpSize(size.width + 1.dp, size.height)
                // delay suspends on the main dispatcher without blocking it. The width goes, for
                // example, from 1280 to 1281 dp and back to 1280 one wait later.
                delay(50)
                windowState.size = size
            }
        }
    }

    /**
     * Callbacks for playback keys; an implementation is held in keyListener.
     */
    interface WindowManagerKeyListener {
        fun onSpacePressed()
        fun onEscPressed()
        fun onPrevFrame()
        fun onJumpBackward()
        fun onJumpForward()
        fun onNextFrame()
    }

}
