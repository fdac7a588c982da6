package com.callelia.desktop.ui.screens.video_player.vlcj

import com.callelia.desktop.models.settings.VideoPreviewQuality

import kotlinx.coroutines.flow.FlowCollector

/**
 * FlowCollector that reloads the player on every quality emission.
 */
internal class QualityChangeCollector(
    private val controller: VlcVideoPlayerController,
) : FlowCollector<VideoPreviewQuality> {
    /**
     * The emitted quality is not passed to the controller, so every emission causes exactly one
     * reload.
     */
    override suspend fun emit(value: VideoPreviewQuality) {
        controller.reloadForQualityChange()
    }
}
