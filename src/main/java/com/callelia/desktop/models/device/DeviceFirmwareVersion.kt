package com.callelia.desktop.models.device

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Firmware version information
 */
@Serializable
data class DeviceFirmwareVersion(
    @SerialName("dsp_fw_ver")
    val dspFwVer: String? = null,
    @SerialName("ble_fw_ver")
    val bleFwVer: String? = null,
    @SerialName("dsp_link")
    val dspLink: String? = null,
    @SerialName("ble_link")
    val bleLink: String? = null,
    @SerialName("dsp_file_size")
    val dspFileSize: String? = null,
    @SerialName("ble_file_size")
    val bleFileSize: String? = null,
    @SerialName("dsp_hash")
    val dspHash: String? = null,
    @SerialName("ble_hash")
    val bleHash: String? = null,
    @SerialName("release_notes")
    val releaseNotes: List<String>? = null,
    @SerialName("beta")
    val betaFirmwareInfo: DeviceFirmwareVersion? = null,
    @SerialName("regional")
    val regional: Map<String, DeviceFirmwareVersion>? = null
)
