package com.callelia.desktop.utils

import java.time.Duration

/**
 * One progress report of a running ffmpeg command.
 *
 * @property progress how far it is: a percentage (0..100) from [FFMpegProgressParser] and the
 * callback-form functions of [FFMpegUtils], a fraction (0..1) from their lambda forms
 * @property time how much of the output ffmpeg has written, in video time
 * @property duration the length the command is expected to write
 * @property remainingTimeToCompleteInRealTime the wall-clock time left at ffmpeg's current speed
 * @property isRunning false only on the last report, sent once ffmpeg has ended
 */
data class FFMpegProgress(
    val progress: Double = 0.0,
    val time: Duration = Duration.ZERO,
    val duration: Duration = Duration.ZERO,
    val remainingTimeToCompleteInRealTime: Duration = Duration.ZERO,
    val isRunning: Boolean = true,
)
