package com.callelia.desktop.ui.screens.devices.list

import com.callelia.desktop.models.device.Device

/**
 * The cameras plugged in, and how many videos each has by its device key (the mount root, see
 * DevicePathMatcher.normalizeMount). [isReadingFootage] is true while a camera's footage is read.
 */
data class DevicesState(
    val devices: List<Device> = emptyList(),
    val videoCounts: Map<String, Int> = emptyMap(),
    val isReadingFootage: Boolean = false,
)
