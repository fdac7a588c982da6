/*
 * Receives scanned device lists besides every video-list callback it inherits.
 */
package com.callelia.desktop.managers

import com.callelia.desktop.models.device.Device

interface ScannerListener : VideosManagerListener {
    fun didDevicesScanned(devices: List<Device>)
}
