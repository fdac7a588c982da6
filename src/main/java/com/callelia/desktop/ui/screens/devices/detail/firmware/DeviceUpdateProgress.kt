package com.callelia.desktop.ui.screens.devices.detail.firmware

import com.callelia.desktop.ui.screens.app_update.UpdateStatus
import com.callelia.desktop.utils.DownloadState
import org.jetbrains.compose.resources.StringResource

/** Where a firmware update stands: its [state], the instructions [message], the [download] and the unzip [status]. */
data class DeviceUpdateProgress(
    val state: DeviceUpdateState = DeviceUpdateState.NONE,
    val message: StringResource? = null,
    val download: DownloadState? = null,
    val status: UpdateStatus? = null,
)
