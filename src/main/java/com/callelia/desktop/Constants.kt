/*
 * Compile-time switches read by the player code: USE_VLC and VLC_DISPLAY_MODE pick the player and
 * how its frames reach the window, and MEMORY_PROFILING_ENABLED turns memory profiling on.
 */
package com.callelia.desktop

/** Build-time switches. */
object Constants {
    /** VLC (vlcj) plays the videos; the JavaFX player is no longer built. */
    const val USE_VLC = true

    /** How VLC's pictures reach the window. */
    val VLC_DISPLAY_MODE = VLCDisplayMode.FRAME

    /** Writes the player's memory use to memory-profiles/ every 2 s while a video is open. */
    const val MEMORY_PROFILING_ENABLED = false
}

enum class VLCDisplayMode {
    /** VLC decodes into buffers that Compose draws as bitmaps. */
    FRAME,

    /** VLC draws into an embedded native surface. */
    NATIVE,

    /** VLC draws into a Swing component of the platform. */
    SWING,
}
