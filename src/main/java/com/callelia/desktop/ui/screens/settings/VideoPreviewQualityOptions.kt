/*
 * Lists one row for each VideoPreviewQuality value and puts a check on the row equal to the
 * current quality. A click closes the menu and stores the choice through SettingsManager.
 */
package com.callelia.desktop.ui.screens.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.callelia.desktop.generated.resources.Res
import com.callelia.desktop.generated.resources.ic_check_small
import com.callelia.desktop.managers.SettingsManager
import com.callelia.desktop.models.settings.VideoPreviewQuality
import com.callelia.desktop.ui.controls.DropDownRowItem

@Composable
fun ColumnScope.VideoPreviewQualityOptions(quality: State<VideoPreviewQuality>, expand: MutableState<Boolean>) {
    // Rows follow the declaration order of the entries. The click never writes quality itself, so
    // the check moves only once that state reflects the saved value.
    VideoPreviewQuality.entries.forEach { option ->
        DropDownRowItem(
            name = option.title,
            res = null,
            resIcon = Res.drawable.ic_check_small,
            showSelectedIcon = option == quality.value,
            onClick = {
                expand.value = false
                SettingsManager.updateVideoPreviewQuality(option)
            },
        )
    }
}
