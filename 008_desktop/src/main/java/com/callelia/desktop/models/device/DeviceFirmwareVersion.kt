/*
 * Holds firmware release data read from JSON by snake_case keys, with equality and hashing limited
 * to the DSP and BLE versions and the BLE link.
 */
package com.callelia.desktop.models.device

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DeviceFirmwareVersion(
    @SerialName("dsp_fw_ver")
    var dspFwVer: String? = null,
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
    @SerialName("release_notes")
    val releaseNotes: List<String>? = null,
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is DeviceFirmwareVersion) return false

        // Two instances that differ only in dspLink, file sizes or release notes still compare
        // equal.
        return (dspFwVer == other.dspFwVer
                && bleFwVer == other.bleFwVer
                && bleLink == other.bleLink)
    }

    override fun hashCode(): Int {
        val comparedFields = listOf(
            dspFwVer, bleFwVer, bleLink,
        )
        // The fold multiplies by 31 per field and counts null as 0, so equal objects get equal
        // hashes; all nulls give 31*(31*(31*1+0)+0)+0 = 29791.
        return comparedFields.fold(1) { acc, s -> 31 * acc + (s?.hashCode() ?: 0) }
    }
}
