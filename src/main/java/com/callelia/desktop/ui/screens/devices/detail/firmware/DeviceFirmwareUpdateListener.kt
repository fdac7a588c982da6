/*
 * Lets the firmware update screen report back to the device screen that opened it.
 */
package com.callelia.desktop.ui.screens.devices.detail.firmware

/** Told by the firmware update screen when the firmware is on the camera, and when the screen closes. */
interface DeviceFirmwareUpdateListener {
    fun didCloseFirmwareUpdate()

    fun didStartFirmwareUpdate()
}
