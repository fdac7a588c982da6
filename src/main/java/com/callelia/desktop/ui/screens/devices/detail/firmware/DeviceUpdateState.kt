/*
 * Each value selects both the status text and the button row of the firmware screen. NONE means
 * not started.
 */
package com.callelia.desktop.ui.screens.devices.detail.firmware

/**
 * The steps of a firmware update: the zip is downloaded, unzipped onto the camera, the
 * instructions are shown, the camera is unplugged while it updates, and plugged in again.
 */
enum class DeviceUpdateState {
    NONE,
    DOWNLOAD,
    UNZIP,
    SHOW_INSTRUCTIONS,
    UPDATE_IN_PROGRESS,
    UPDATE_FINISHED,
    ERROR,
}
