/*
 * Reacts to each player state emitted for the active clip in the view model's clip list. It
 * updates the current second, preloads the neighbouring clip file based on which half of the clip
 * is playing, and advances to the next clip when playback stops near the clip's end. All state
 * lives on the view model: the preloaded indices and clip uuid stop repeated preloads, and
 * wasPlaying keeps the previous emission's play flag so a stop can be detected.
 */
package com.callelia.desktop.ui.screens.create_video.view_models

import com.callelia.desktop.AppFileLogger
import com.callelia.desktop.models.video.Video
import com.callelia.desktop.ui.screens.video_player.state.VideoPlayerState
import kotlinx.coroutines.flow.FlowCollector

internal class ObserveVideoControllerStateCollector(
    private val viewModel: CreateVideoViewModel,
) : FlowCollector<VideoPlayerState> {

    override suspend fun emit(value: VideoPlayerState) {
        val newState = value
        val clips: List<Video> = viewModel._videos.value
        if (clips.isEmpty()) return
        // These early returns skip the wasPlaying update, so the previous play flag survives an
        // empty list or an out-of-range index.
        if (viewModel.activeVideoIndex !in clips.indices) return

        viewModel.updateCurrentSecond(newState, clips)
        val active = clips[viewModel.activeVideoIndex]
        val playerDuration = newState.duration.coerceAtLeast(0L)
        // A timestamp past the duration is clamped, so 5200 with a duration of 5000 becomes 5000.
        val playerTimestamp = newState.timestamp.coerceIn(0L, playerDuration)

        if (playerDuration > 0L && !viewModel.isClipSwitching) {
            val clipMidPoint = playerDuration / 2
            val prevIndex = viewModel.activeVideoIndex - 1
            val nextIndex = viewModel.activeVideoIndex + 1

            // With a duration of 10000 the midpoint is 5000, so a timestamp of 3000 preloads the
            // previous clip and 7000 preloads the next one.
            if (playerTimestamp < clipMidPoint && prevIndex in clips.indices) {
                // The check uses both the index and the active uuid, so switching to a different
                // active clip repeats the preload even if the neighbour index is unchanged.
                if (viewModel.preloadedPrevIndex != prevIndex || viewModel.preloadedForClipUuid != active.uuid) {
                    viewModel.preloadedPrevIndex = prevIndex
                    viewModel.preloadedForClipUuid = active.uuid
                    AppFileLogger.logVerbose("Preloading prev clip (index=$prevIndex)")
                    viewModel.preloadNextClipFile(clips[prevIndex].filePath)
                }
            } else if (playerTimestamp >= clipMidPoint && nextIndex in clips.indices) {
                if (viewModel.preloadedNextIndex != nextIndex || viewModel.preloadedForClipUuid != active.uuid) {
                    viewModel.preloadedNextIndex = nextIndex
                    viewModel.preloadedForClipUuid = active.uuid
                    AppFileLogger.logVerbose("Preloading next clip (index=$nextIndex)")
                    viewModel.preloadNextClipFile(clips[nextIndex].filePath)
                }
            }
        }

        if (viewModel.isApplyingTrim && !newState.isPlaying) {
            viewModel.isApplyingTrim = false
            // Clearing wasPlaying makes justStopped false for this emission, so a stop caused by
            // applying a trim never advances the clip.
            viewModel.wasPlaying = false
        }

        val justStopped = newState.isPlaying.not() && viewModel.wasPlaying
        val canAdvance = viewModel.isClipSwitching.not() &&
            viewModel.isAdvancingClip.get().not() &&
            viewModel.isApplyingTrim.not()

        if (justStopped && canAdvance) {
            AppFileLogger.log("[SCRUB-DEBUG] observeState advance-check fired: isPlaying=${newState.isPlaying} wasPlaying=${viewModel.wasPlaying} isClipSwitching=${viewModel.isClipSwitching} timestamp=$playerTimestamp duration=$playerDuration")
            // Within 250 ms of the clip's end counts as having reached the end.
            val atClipEnd = playerTimestamp >= (playerDuration - 250L).coerceAtLeast(0L)
            AppFileLogger.logVerbose("justStopped=true playerTimestamp=$playerTimestamp playerDuration=$playerDuration atClipEnd=$atClipEnd")
            if (atClipEnd) {
                viewModel.advanceToNextClipAndContinue()
            }
        }
        // This must run last so the next emission compares against this one.
        viewModel.wasPlaying = newState.isPlaying
    }
}
