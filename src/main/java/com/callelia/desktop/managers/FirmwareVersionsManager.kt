/*
 * Keeps a firmware manifest, a map from device type name to DeviceFirmwareVersion, in memory and
 * in a cache file, and uses it to decide whether a device's DSP and BLE firmware are current. The
 * map is first read from the cache when the object initialises. getVersions and
 * refreshVersionsVerbose replace the map from the server and write the cache only when the content
 * differs. checkLatestVersions and resolveLatestForType read the map and pick the beta, regional
 * or default entry. checkLatestVersions writes its result onto the Device, while
 * resolveLatestForType only logs and returns it.
 */
package com.callelia.desktop.managers

import com.callelia.desktop.AppFileLogger
import com.callelia.desktop.LogLevel
import com.callelia.desktop.models.device.Device
import com.callelia.desktop.models.device.DeviceFirmwareVersion
import com.callelia.desktop.models.device.DeviceType
import com.callelia.desktop.network.core.ServerResult
import com.callelia.desktop.network.repository.FirmwareRawResult
import com.callelia.desktop.network.repository.VersionsRepository
import com.callelia.desktop.utils.compareVersions
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * Loads the per-device-type firmware version manifest from the local cache
 * and applies the priority order:
 *   1. Dev-mode beta firmware (when [SettingsManager.isDevMode] is true)
 *   2. Regional firmware matching the user's country code
 *   3. Default firmware
 *
 * Stores the resolved per-device [com.callelia.desktop.models.device.DeviceFirmwareVersion]
 * on the device in [Device.firmwareVersion].
 */
object FirmwareVersionsManager {
    /**
     * Keyed by DeviceType.name. It is null when no cache file could be loaded and stays null until
     * a fetch succeeds. Every reader treats null as "no manifest". A non-null but empty map still
     * counts as a loaded manifest.
     */
    private var versions: HashMap<String, DeviceFirmwareVersion>? = DataBaseManager.loadFromCache(
        "device_firmware_versions.json",
        MapSerializer(String.serializer(), DeviceFirmwareVersion.serializer()),
    )?.let { HashMap(it) }

    private fun setMapping() {
        versions?.keys?.forEach { key ->
            versions?.get(key)
        }
    }

    /**
     * Returns true only when the server answered and its map differed from the held one, which
     * replaces the map and rewrites the cache. It returns false both for an unchanged manifest and
     * for a failed fetch, so callers cannot tell those two cases apart.
     */
    suspend fun getVersions(): Boolean {
        var result: Boolean
        when (val response = VersionsRepository().getFirmwareVersions()) {
            is ServerResult.Success -> {
                val remote = response.result
                // Uses Map equality. When versions is still null, any successful response differs,
                // so the first successful fetch always writes the cache.
                if (remote != versions) {
                    // Replace the whole map so versions absent from the server response are not retained.
                    versions = HashMap(remote)
                    // versions was assigned on the line above, so the non-null assertion holds
                    // here.
                    DataBaseManager.saveToCache(
                        "device_firmware_versions.json",
                        versions!!,
                        MapSerializer(String.serializer(), DeviceFirmwareVersion.serializer()),
                    )
                    result = true
                } else {
                    result = false
                }
            }
            is ServerResult.Error -> {
                // Keep the existing versions when the fetch fails.
                logFetchFailure(response.message)
                result = false
            }
        }
        return result
    }

    /**
     * Logs a failed manifest fetch. Distinguishes the two cached states so log
     * triage is unambiguous:
     *   - cachedFallbackAvailable=true  → stale-but-valid data is still available; no issue tracked.
     *   - cachedFallbackAvailable=false → no cached data; the failure is tracked as an issue.
     */
    private fun logFetchFailure(reason: String) {
        // Only the fetch failure with no manifest at all is tracked as an issue. A stale cached
        // map is treated as good enough to log and carry on.
        val hasCachedFallback = versions != null
        val logMessage = "FirmwareVersionsManager: failed to fetch firmware versions from https://firmware.example/firmware/versions: $reason (cachedFallbackAvailable=$hasCachedFallback)"
        AppFileLogger.log(logMessage)
        if (!hasCachedFallback) {
            AnalyticsManager.trackIssue(logMessage)
        }
    }

    /**
     * Returns early without touching the device when there is no manifest or no entry for its
     * type. In that case isLatestDSP, isLatestBLE and firmwareVersion keep whatever values they
     * had before. The beta entry wins only when dev mode is on and a beta entry exists. Otherwise
     * a regional entry for the user's country replaces the default, if one exists.
     */
    fun checkLatestVersions(device: Device) {
        val defaultFW = versions?.get(device.type.name) ?: return

        var fwVersions = defaultFW

        val betaFWVersions = defaultFW.betaFirmwareInfo

        if (SettingsManager.isDevMode.value && betaFWVersions != null) {
            fwVersions = betaFWVersions
        } else {
            // The JVM country property is upper-cased before lookup, so "de" and "DE" both look up
            // the key "DE". With no property set, the default entry is used.
            val countryCode = System.getProperty("user.country")?.uppercase()

            if (countryCode != null) {
                // Regional entries are looked up on the default entry, and only on the non-beta
                // branch. A dev-mode user without a beta entry still gets regional firmware.
                val regionalFW = fwVersions.regional?.get(countryCode)

                if (regionalFW != null) {
                    fwVersions = regionalFW
                }
            }
        }

        val latestDSPVersion = fwVersions.dspFwVer
        val latestBLEVersion = fwVersions.bleFwVer

        val currentDspVersion = device.info.dspFwVer
        val isLatestDSP = if (latestDSPVersion != null) {
            // A compareVersions result of zero or more counts as up to date, so a device on the
            // listed version or a newer one is not flagged.
            compareVersions(currentDspVersion, latestDSPVersion) >= 0
        } else {
            AnalyticsManager.trackIssue(
                """
                        |checkLatestVersions returned true for isLatestDSP because
                        |versions?.get(device.type.name) did not return a valid value
                        |for a DSP version.
                        |   currentDSP: $currentDspVersion
                        |   device.type.name: ${device.type.name}
                    """.trimMargin(),
            )
            // A missing latest DSP version marks the device as current rather than outdated. An
            // issue is tracked every time this happens.
            true
        }
        device.isLatestDSP = isLatestDSP

        val currentBleVersion = device.info.bleFwVer
        val isLatestBLE = if (latestBLEVersion != null) {
            compareVersions(currentBleVersion, latestBLEVersion) >= 0
        } else {
            AnalyticsManager.trackIssue(
                """
                        |checkLatestVersions returned true for isLatestBLE because
                        |versions?.get(device.type.name) did not return a valid value
                        |for a DSP version.
                        |   currentDSP: $currentBleVersion
                        |   device.type.name: ${device.type.name}
                    """.trimMargin(),
            )
            // The same fallback applies to BLE: a missing latest version counts as current.
            true
        }
        device.isLatestBLE = isLatestBLE

        // Stores the chosen entry (beta, regional or default), not necessarily the default one.
        device.firmwareVersion = fwVersions
    }

    /**
     * Forces a fresh fetch of the firmware manifest.
     *
     * Unlike [getVersions], this writes the full HTTP status, body bytes,
     * content-type, wall-clock latency, parse outcome, and the affected device
     * keys to the file log, and keeps the HTTP status on failure.
     */
    suspend fun refreshVersionsVerbose(): FirmwareRefreshResult {
        // Start time for the totalMs figure in every outcome log line.
        val start = System.currentTimeMillis()
        val country = System.getProperty("user.country")?.uppercase()
        val devMode = SettingsManager.isDevMode.value
        fwLog(
            "Manual firmware refresh requested — url=https://firmware.example/firmware/versions, " +
                "devMode=$devMode, country=${country ?: "unknown"}, " +
                "cachedManifestPresent=${versions != null}, cachedTypeCount=${versions?.size ?: 0}"
        )

        // Failure means no HTTP response arrived. Http carries the status, body and content type.
        // On every failure path the held map and the cache are left as they were.
        return when (val raw = VersionsRepository().fetchFirmwareVersionsRaw()) {
            is FirmwareRawResult.Failure -> {
                val t = raw.throwable
                fwLog(
                    "HTTP request FAILED after ${raw.elapsedMs}ms — " +
                        "${t.javaClass.simpleName}: ${t.message}",
                    LogLevel.ERROR,
                )
                AppFileLogger.logException(t, "[FWCheck] firmware fetch network failure")
                val fallback = versions != null
                fwLog(
                    "Outcome=FETCH_FAILED, cachedFallbackAvailable=$fallback, totalMs=${System.currentTimeMillis() - start}",
                    LogLevel.ERROR,
                )
                reportRefreshFailureToSentry(
                    "[FWCheck] could not update firmware versions to server latest — " +
                        "network fetch failed (${t.javaClass.simpleName}: ${t.message}, url=https://firmware.example/firmware/versions, " +
                        "cachedFallbackAvailable=$fallback)"
                )
                FirmwareRefreshResult.Failed("${t.javaClass.simpleName}: ${t.message}", fallback)
            }
            is FirmwareRawResult.Http -> {
                fwLog(
                    "HTTP ${raw.status} in ${raw.elapsedMs}ms — " +
                        "bodyBytes=${raw.body.length}, contentType=${raw.contentType ?: "none"}"
                )
                // Only 200 to 299 inclusive counts as success. For example, a 304 or a 404 reports
                // Failed("HTTP 304") or Failed("HTTP 404") with the fallback flag.
                if (raw.status !in HTTP_SUCCESS_MIN..HTTP_SUCCESS_MAX) {
                    fwLog(
                        "Non-success HTTP status ${raw.status}; body snippet: ${raw.body.snippet()}",
                        LogLevel.ERROR,
                    )
                    val fallback = versions != null
                    fwLog(
                        "Outcome=FETCH_FAILED (HTTP ${raw.status}), cachedFallbackAvailable=$fallback, " +
                            "totalMs=${System.currentTimeMillis() - start}",
                        LogLevel.ERROR,
                    )
                    reportRefreshFailureToSentry(
                        "[FWCheck] could not update firmware versions to server latest — " +
                            "HTTP ${raw.status} from https://firmware.example/firmware/versions " +
                            "(cachedFallbackAvailable=$fallback)"
                    )
                    return FirmwareRefreshResult.Failed("HTTP ${raw.status}", fallback)
                }

                val parsed = try {
                    // ignoreUnknownKeys lets extra manifest fields through without failing the
                    // parse. Only SerializationException is caught, so other exception types leave
                    // this method.
                    val json = Json { ignoreUnknownKeys = true }
                    json.decodeFromString<HashMap<String, DeviceFirmwareVersion>>(raw.body)
                } catch (e: SerializationException) {
                    fwLog("JSON parse FAILED: ${e.message}; body snippet: ${raw.body.snippet()}", LogLevel.ERROR)
                    AppFileLogger.logException(e, "[FWCheck] firmware manifest parse failure")
                    val fallback = versions != null
                    fwLog(
                        "Outcome=PARSE_FAILED, cachedFallbackAvailable=$fallback, " +
                            "totalMs=${System.currentTimeMillis() - start}",
                        LogLevel.ERROR,
                    )
                    reportRefreshFailureToSentry(
                        "[FWCheck] could not update firmware versions to server latest — " +
                            "manifest parse failed (${e.message}, url=https://firmware.example/firmware/versions, " +
                            "cachedFallbackAvailable=$fallback)"
                    )
                    return FirmwareRefreshResult.Failed("JSON parse error: ${e.message}", fallback)
                }

                fwLog("Parsed manifest OK — ${parsed.size} device type(s): ${parsed.keys.sorted()}")

                // Unlike getVersions, the map is reassigned even when it is equal to the held one.
                // Only the cache write depends on changed.
                val changed = parsed != versions
                versions = HashMap(parsed)
                if (changed) {
                    DataBaseManager.saveToCache(
                        "device_firmware_versions.json",
                        versions!!,
                        MapSerializer(String.serializer(), DeviceFirmwareVersion.serializer()),
                    )
                    fwLog("Manifest changed vs cache — updated device_firmware_versions.json")
                } else {
                    fwLog("Manifest identical to cached copy — no cache write needed")
                }
                fwLog("Outcome=SUCCESS (changed=$changed), totalMs=${System.currentTimeMillis() - start}")
                // The Success result reports whether the manifest changed, not whether any device
                // is affected.
                FirmwareRefreshResult.Success(changed)
            }
        }
    }

    /**
     * Returns the resolved *latest* firmware versions for [type] without
     * mutating any [com.callelia.desktop.models.device.Device] state.
     *
     * Mirrors the priority logic in [checkLatestVersions] but is read-only.
     */
    fun resolveLatestForType(type: DeviceType): ResolvedFirmware {
        // Uses the same beta, regional and default order as checkLatestVersions but changes no
        // Device. It also labels which override was applied.
        val defaultFW = versions?.get(type.name)
        if (defaultFW == null) {
            val cachePresent = versions != null
            // Produces a sorted key list such as "[A, B]", or a placeholder when no manifest is
            // loaded.
            val keys = versions?.keys?.sorted()?.toString() ?: "none — manifest not loaded"
            fwLog("Resolve ${type.title} key=${type.name}: manifest entry NOT FOUND (available keys: $keys)", LogLevel.WARN)
            // Only tracked as an issue when a manifest is loaded but lacks this type.
            if (cachePresent) {
                AnalyticsManager.trackIssue(
                    "[FWCheck] server manifest has no entry for ${type.name} " +
                        "(${type.title}) — cannot resolve latest firmware. " +
                        "Available keys: $keys"
                )
            }
            // A not-found result has false as its first argument, null DSP and BLE versions, and
            // "n/a" as the override label.
            return ResolvedFirmware(false, null, null, "n/a")
        }

        var fwVersions = defaultFW
        // Holds the override label: "none", "beta", or "regional:" followed by the country code,
        // such as "regional:DE".
        var overrideApplied = "none"
        val betaFWVersions = defaultFW.betaFirmwareInfo
        if (SettingsManager.isDevMode.value && betaFWVersions != null) {
            fwVersions = betaFWVersions
            overrideApplied = "beta"
        } else {
            val countryCode = System.getProperty("user.country")?.uppercase()
            if (countryCode != null) {
                val regionalFW = fwVersions.regional?.get(countryCode)
                if (regionalFW != null) {
                    fwVersions = regionalFW
                    overrideApplied = "regional:$countryCode"
                }
            }
        }

        fwLog(
            "Resolve ${type.title} key=${type.name}: FOUND, override=$overrideApplied, " +
                "latestDSP=${fwVersions.dspFwVer ?: "null"}, " +
                "latestBLE=${fwVersions.bleFwVer ?: "null"}"
        )
        // Null versions are only logged here as warnings, whereas checkLatestVersions tracks them
        // as issues and treats them as current.
        if (fwVersions.dspFwVer == null) {
            fwLog("  WARNING: ${type.name} manifest entry has null dsp_fw_ver", LogLevel.WARN)
        }
        if (fwVersions.bleFwVer == null) {
            fwLog("  WARNING: ${type.name} manifest entry has null ble_fw_ver", LogLevel.WARN)
        }
        return ResolvedFirmware(
            true,
            fwVersions.dspFwVer,
            fwVersions.bleFwVer,
            overrideApplied,
        )
    }

    /** Tracks the failure as an issue and sends the logs to Sentry. */
    private fun reportRefreshFailureToSentry(message: String) {
        // Every failure branch of refreshVersionsVerbose calls this after its own log lines have
        // been written, so the logs that are sent include those lines.
        AnalyticsManager.trackIssue(message)
        AnalyticsManager.sendLogsToSentry("Firmware check failure")
    }

    /**
     * Thin wrapper around [AppFileLogger.log] that adds a stable `[FWCheck]`
     * prefix so firmware-check diagnostics are greppable out of the shared
     * log file.
     */
    private fun fwLog(message: String, level: LogLevel = LogLevel.INFO) {
        AppFileLogger.log("[FWCheck] $message", level)
    }

    private const val LOG_TAG = "[FWCheck]"

    /** Body snippet cap — long enough to see a JSON error envelope, short enough to keep the file readable. */
    private const val BODY_SNIPPET_MAX = 500

    /** Inclusive bounds for a successful HTTP response. */
    private const val HTTP_SUCCESS_MIN = 200
    private const val HTTP_SUCCESS_MAX = 299

    /**
     * Collapses each run of whitespace to a single space and trims the result. It then cuts it to
     * BODY_SNIPPET_MAX characters. The total shown is the length of the original body. For
     * example, a 1200-character body that collapses to 900 characters gives its first 500
     * characters followed by "… [1200 chars total]".
     */
    private fun String.snippet(): String {
        val collapsed = replace(Regex("\\s+"), " ").trim()
        return if (collapsed.length <= BODY_SNIPPET_MAX) collapsed
        else "${collapsed.take(BODY_SNIPPET_MAX)}… [${length} chars total]"
    }
}
