/*
 * Chosen when the screen opens. Only DSP shows the version change and notes.
 */
package com.callelia.desktop.ui.screens.devices.detail.firmware

/** DSP: the camera firmware is downloaded and put on the camera. BLE_INFO: the Bluetooth firmware is updated from the phone, so only how is shown. */
enum class FirmwareUpdateMode {
    DSP,
    BLE_INFO,
}
