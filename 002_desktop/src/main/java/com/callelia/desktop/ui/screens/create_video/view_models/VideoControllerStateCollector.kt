/*
 * Reacts to each emitted player state for the active clip. It updates the current second, preloads
 * the previous or next clip file depending on the playback position, and clears the trim flags
 * once playback stops. It also auto-advances to the next clip when playback stops near the clip's
 * end. Flags on the view model (wasPlaying, isClipSwitching, isAdvancingClip, isApplyingTrim and
 * the preload keys) carry state between emissions, so wasPlaying is written last.
 */
package com.callelia.desktop.ui.screens.create_video.view_models

import com.callelia.desktop.models.video.Video
import com.callelia.desktop.ui.screens.video_player.state.VideoPlayerState
import kotlinx.coroutines.flow.FlowCollector

private class VideoControllerStateCollector(val viewModel: CreateVideoViewModel) :
    FlowCollector<VideoPlayerState> {
    override suspend fun emit(newState: VideoPlayerState) {
        val clips = viewModel._videos.value
        if (clips.isEmpty()) return
        val count = clips.size

        // An out-of-range active index skips the whole emission, including the wasPlaying update.
        if (viewModel.activeVideoIndex !in 0 until count) return
        viewModel.updateCurrentSecond(newState, clips)

        val activeClip = clips[viewModel.activeVideoIndex]
        val clipDurationMs = newState.duration.coerceAtLeast(0)
        // Elapsed time is clamped into [0, duration], so a negative duration becomes 0 and a
        // timestamp of 9000 in a 6000 ms clip reads as 6000.
        val clipElapsedMs = newState.timestamp.coerceIn(0, clipDurationMs)

        // Preload the previous clip file in the first half of the current clip, the next one in the second half
        if (clipDurationMs > 0 && !viewModel.isClipSwitching) {
            val halfDuration = clipDurationMs / 2
            val prev = viewModel.activeVideoIndex - 1
            val next = viewModel.activeVideoIndex + 1
            if (clipElapsedMs < halfDuration && prev >= 0 && prev < clips.size) {
                val prevKey = viewModel.preloadedPrevIndex
                // Skips the preload when this neighbour index was already preloaded for the same
                // active clip uuid.
                if (prevKey == null || prevKey != prev || viewModel.preloadedForClipUuid != activeClip.uuid) {
                    viewModel.preloadedPrevIndex = prev
                    viewModel.preloadedForClipUuid = activeClip.uuid
                    viewModel.preloadNextClipFile(clips[prev].filePath)
                }
            } else if (clipElapsedMs >= halfDuration && next in 0 until clips.size) {
                val nextKey = viewModel.preloadedNextIndex
                if (nextKey == null || nextKey != next || viewModel.preloadedForClipUuid != activeClip.uuid) {
                    viewModel.preloadedNextIndex = next
                    viewModel.preloadedForClipUuid = activeClip.uuid
                    viewModel.preloadNextClipFile(clips[next].filePath)
                }
            }
        }

        // Once playback has stopped while a trim is being applied, clear the trim and playing flags.
        if (viewModel.isApplyingTrim && !newState.isPlaying) {
            viewModel.isApplyingTrim = false
            viewModel.wasPlaying = false
        }

        // Auto-advance: detect the moment playback reaches the end of the active clip.
        val justStopped = !newState.isPlaying && viewModel.wasPlaying
        val notMidTransition = !viewModel.isClipSwitching
            && !viewModel.isAdvancingClip.get()
            && !viewModel.isApplyingTrim
        if (justStopped && notMidTransition) {
            val threshold = 250L
            // With a 6000 ms clip the cut-off is 5750, so a stop at 5800 advances and one at 5000
            // does not; clips shorter than 250 ms get a cut-off of 0 and always count as ended.
            val reachedEnd = clipElapsedMs >= (clipDurationMs - threshold).coerceAtLeast(0L)
            if (reachedEnd) {
                viewModel.advanceToNextClipAndContinue()
            }
        }

        // Recorded last so the next emission can detect the playing-to-stopped edge.
        viewModel.wasPlaying = newState.isPlaying
    }
}
