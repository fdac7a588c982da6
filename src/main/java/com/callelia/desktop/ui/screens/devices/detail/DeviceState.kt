package com.callelia.desktop.ui.screens.devices.detail

import com.callelia.desktop.models.device.ConfigKeys
import com.callelia.desktop.models.device.DeviceFirmwareVersion

/**
 * A camera setting its capabilities offer: one of [options] by index, or for LIGHT one on/off
 * character per option; [default] is what a reset writes.
 */
data class DeviceSetting(
    val key: ConfigKeys,
    val title: String,
    val options: List<String>,
    val default: String?,
)

/**
 * What the device screen shows that can change while it is open: the camera's name, its config
 * values by key, its settings and its firmware state ([latestFirmware] is null until the manifest
 * has an entry for its type).
 */
data class DeviceState(
    val name: String,
    val config: Map<String, String>,
    val settings: List<DeviceSetting>,
    val isLatestDSP: Boolean,
    val isLatestBLE: Boolean,
    val latestFirmware: DeviceFirmwareVersion?,
)
