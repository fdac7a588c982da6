package com.callelia.desktop.ui.screens.video_player.vlcj

import com.callelia.desktop.managers.SettingsManager

import kotlinx.coroutines.flow.drop

/**
 * Collects preview quality changes from [SettingsManager] and drives reloads.
 *
 * Uses [drop]`(1)` to skip the first emitted value and only react to
 * subsequent changes.
 */
suspend fun observePreviewQualityChanges(controller: VlcVideoPlayerController) {
    // Without drop(1), the value delivered when collection starts would trigger a reload straight
    // away.
    SettingsManager.videoPreviewQuality
        .drop(1)
        .collect(QualityChangeCollector(controller))
}
