package com.callelia.desktop.models.device

import kotlinx.serialization.Serializable

/**
 * The camera's storage: its file system [format] and sizes in bytes. [usedSpace] is the space the
 * locked (incident) files take, and [usedPercent] their share of [totalSpace].
 */
@Serializable
data class DeviceFileSystemInfo(
    val format: String,
    val totalSpace: Long,
    val freeSpace: Long,
    val usedSpace: Long,
    val usedPercent: Double,
)
