package com.callelia.desktop.ui.screens.saved_videos

import com.alphicc.brick.TreeRouter
import com.callelia.desktop.managers.SettingsManager
import com.callelia.desktop.ui.screens.footage.FootageType
import com.callelia.desktop.ui.screens.footage.FootageViewModel

/**
 * Library screen for saved videos. Reuses FootageViewModel with
 * FootageType.SAVED_VIDEOS, backed by the export location setting.
 */
class SavedVideosScreenViewModel(router: TreeRouter) {

    /**
     * The export location is read once, when this view model is built, so a later change to the
     * setting does not reach this instance.
     */
    val footageViewModel = FootageViewModel(
        router,
        SettingsManager.settings.exportLocation,
        FootageType.SAVED_VIDEOS,
    )

    fun onDestroy() {
        footageViewModel.onDestroy()
    }
}
