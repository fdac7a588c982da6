package com.callelia.desktop.ui.screens.settings

import com.callelia.desktop.models.device.DeviceType

/** UI model: one row of the Firmware table — a device with its latest versions. */
internal data class FirmwareDeviceRow(
    val type: DeviceType,
    val latestDsp: String? = null,
    val latestBle: String? = null,
    val found: Boolean = false,
    val refreshing: Boolean = false,
)
