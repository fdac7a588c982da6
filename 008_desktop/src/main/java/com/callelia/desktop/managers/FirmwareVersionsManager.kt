/*
 * Holds firmware versions per device type name, read first from the local cache through
 * DataBaseManager and later replaced by server data. getVersions fetches the list and normalizes
 * each dspFwVer. It stores and caches the list only when it differs from the held map.
 * checkLatestVersions reads that map to set a device's latestDSP and latestBLE flags and attach
 * the matching entry. Before a successful getVersions it works from the cache alone, and with
 * neither it does nothing.
 */
package com.callelia.desktop.managers

import com.callelia.desktop.models.device.Device
import com.callelia.desktop.models.device.DeviceFirmwareVersion
import com.callelia.desktop.network.core.ServerResult
import com.callelia.desktop.network.repository.VersionsRepository
import com.callelia.desktop.utils.compareVersions
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer

object FirmwareVersionsManager {

    // A cache that no longer decodes counts as none, and the next getVersions writes it again.
    private var versions: HashMap<String, DeviceFirmwareVersion>? = try {
        DataBaseManager.loadFromCache(
            fileName = DataBaseManager.VERSIONS,
            serializer = MapSerializer(String.serializer(), DeviceFirmwareVersion.serializer())
        )?.let { HashMap(it) }
    } catch (e: SerializationException) {
        null
    }

    /**
     * Rewrites dspFwVer of every held entry in place; a null map is skipped.
     */
    private fun setMapping() {
        versions?.forEach { (_, firmwareVersion) ->
            firmwareVersion.dspFwVer = normalizeFirmwareVersion(firmwareVersion.dspFwVer)
        }
    }

    /**
     * Keeps the value when its second character is '.', otherwise keeps digits and dots only. For
     * example, "1.2.3" stays "1.2.3", "V1.2.3" becomes "1.2.3", and "10.4" stays "10.4". Null
     * stays null.
     */
    private fun normalizeFirmwareVersion(version: String?): String? {
        return version?.trim()?.let { cleanedVersion ->
            if (cleanedVersion.length > 1 && cleanedVersion[1] != '.') {
                cleanedVersion.filter { it.isDigit() || it == '.' }
            } else {
                cleanedVersion
            }
        }
    }

    /**
     * Returns true only when the server answered with a map unlike the held one, which then
     * replaces it and is saved. A failed request or unchanged data returns false and keeps
     * everything as is.
     */
    suspend fun getVersions(): Boolean {
        val response = VersionsRepository().getFirmwareVersions()

        if (response is ServerResult.Success) {
            val receivedVersions = response.result
            // Normalized as the held map was, so that the same server data compares equal.
            receivedVersions.values.forEach { it.dspFwVer = normalizeFirmwareVersion(it.dspFwVer) }
            if (receivedVersions != versions) {
                versions = receivedVersions
                setMapping()
                DataBaseManager.saveToCache(
                    DataBaseManager.VERSIONS,
                    versions,
                    MapSerializer(String.serializer(), DeviceFirmwareVersion.serializer())
                )
                return true
            }
        }

        return false
    }

    fun checkLatestVersions(device: Device) {
        // No map, or no entry for this device type, leaves the device's flags and firmwareVersion
        // untouched.
        val version = versions?.get(device.type.name) ?: return

        val requiredDspFwVer = version.dspFwVer
        val requiredBleFwVer = version.bleFwVer

        device.run {
            // A missing required version counts as up to date; otherwise the flag is true when
            // compareVersions gives zero or more.
            latestDSP = requiredDspFwVer?.let {
                compareVersions(info.dspFwVer, requiredDspFwVer) >= 0
            } ?: true
            latestBLE = requiredBleFwVer?.let {
                compareVersions(info.bleFwVer, requiredBleFwVer) >= 0
            } ?: true
            firmwareVersion = version
        }
    }

}
