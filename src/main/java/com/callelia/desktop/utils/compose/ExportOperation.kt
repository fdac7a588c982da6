/*
 * Names the steps of a video export and gives each one a fixed failure message through
 * getFailedMessage, whose when maps every constant to its own text.
 */
package com.callelia.desktop.utils.compose

/**
 * Enum representing different export operations with their failure messages
 */
enum class ExportOperation {
    GENERATE_CHUNKS,
    PREPARE_MAP,
    CREATE_OVERLAY,
    PRECOMPOSE_OVERLAY,
    ADD_OVERLAY,
    ADD_BUMPER,
    RENDER_BUMPER_FRAMES,
    GENERATE_BUMPER_VIDEO,
    CONCAT_WITH_BUMPER,
    PLAYBACK_SPEED,
    CONVERT_VIDEO,
    /**
     * The semicolon ends the constant list, which Kotlin requires because the enum goes on to
     * declare a function.
     */
    FINALIZING;

    /**
     * Returns the failure message for this operation
     */
    fun getFailedMessage(): String {
        // The when has no else branch, so a constant added without a message here stops
        // compilation.
        return when (this) {
            GENERATE_CHUNKS -> "Generating video chunks failed"
            PREPARE_MAP -> "Map preparation failed"
            CREATE_OVERLAY -> "Overlay creation failed"
            PRECOMPOSE_OVERLAY -> "Precomposing overlay video failed"
            ADD_OVERLAY -> "Adding overlay failed"
            ADD_BUMPER -> "Adding bumper failed"
            RENDER_BUMPER_FRAMES -> "Rendering bumper frames failed"
            GENERATE_BUMPER_VIDEO -> "Generating bumper video failed"
            CONCAT_WITH_BUMPER -> "Concatenating with bumper failed"
            PLAYBACK_SPEED -> "Changing playback speed failed"
            CONVERT_VIDEO -> "Video conversion failed"
            FINALIZING -> "Finalizing export failed"
        }
    }
}
