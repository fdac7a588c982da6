package com.callelia.desktop.managers

/**
 * Firmware resolution result: whether firmware was found, the latest DSP and BLE
 * values, and which override was applied.
 */
data class ResolvedFirmware(
    val found: Boolean,
    val latestDsp: String?,
    val latestBle: String?,
    val overrideApplied: String,
)
