/*
 * A three-way status that a screen can switch on for an ffmpeg step.
 */
package com.callelia.desktop.utils.compose

/** The outcome of an ffmpeg step; IN_PROGRESS while it runs. */
enum class FFMpegOperationResult {
    SUCCESS,
    FAILURE,
    IN_PROGRESS,
}
