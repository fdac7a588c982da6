package com.callelia.desktop.ui.screens.settings

import com.callelia.desktop.AppFileLogger
import com.callelia.desktop.managers.AnalyticEvent
import com.callelia.desktop.managers.AnalyticsManager
import com.callelia.desktop.managers.DataBaseManager
import com.callelia.desktop.managers.FirmwareRefreshResult
import com.callelia.desktop.managers.FirmwareVersionsManager
import com.callelia.desktop.models.device.Device
import com.callelia.desktop.models.device.DeviceType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.ListSerializer

/**
 * Backs the Settings → Firmware Check section.
 *
 * Expanding the panel the first time auto-refreshes. Resolves the newest DSP/BLE
 * for each of the user's cached device types, surfaces the verbose refresh result
 * as a status line, and tracks every check via the firmware_check analytic event.
 *
 * Owns its own coroutine scope — the Settings screen is not a ViewModel, so
 * there is no viewModelScope. Call [onDispose] when the screen leaves
 * composition.
 */
class FirmwareCheckViewModel {

    private val _expanded = MutableStateFlow(false)
    val expanded: StateFlow<Boolean> = _expanded

    private val _loading = MutableStateFlow(false)
    val loading: StateFlow<Boolean> = _loading

    private val _rows = MutableStateFlow<List<FirmwareDeviceRow>>(emptyList())
    internal val rows: StateFlow<List<FirmwareDeviceRow>> = _rows

    /**
     * One-line status label. Non-null only when the refresh failed.
     * Successful refreshes leave this null — the per-row pill colours carry the state.
     */
    private val _statusMessage = MutableStateFlow<String?>(null)
    val statusMessage: StateFlow<String?> = _statusMessage

    private val scope = CoroutineScope(Dispatchers.IO)

    private var hasLoaded = false

    // Debounce guard — concurrent expand+tap and rapid taps must not race two
    // refreshes. The guard is synchronized so two taps in the same frame still
    // serialize correctly.
    @Volatile private var refreshInFlight = false
    @Volatile private var lastRefreshStartedAt: Long = 0L

    /**
     * Toggle the card. Auto-fetches the first time the section is expanded.
     */
    fun onToggleExpanded() {
        val nowExpanded = !_expanded.value
        _expanded.value = nowExpanded
        // hasLoaded is set even when no types are cached, so the cache is read only on the first
        // expand; later expands keep the existing rows and never auto-refresh.
        if (nowExpanded && !hasLoaded) {
            hasLoaded = true
            val types = loadCachedTypes()
            _rows.value = types.map { FirmwareDeviceRow(type = it) }
            log("Section expanded — ${types.size} cached device type(s): ${types.map { it.name }}")
            // With no cached types, no fetch runs and no firmware_check event is sent.
            if (types.isNotEmpty()) refreshAll()
        }
    }

    /** Fetch the latest manifest, then resolve every cached device type. */
    private fun refreshAll() {
        if (!acquireRefresh("refresh-all")) return
        _loading.value = true
        _statusMessage.value = null
        // All rows show as checking before the fetch starts, so the UI reacts at once.
        _rows.value = _rows.value.map { it.copy(refreshing = true) }
        scope.launch {
            val result = FirmwareVersionsManager.refreshVersionsVerbose()
            // Null on success, so a successful refresh clears the label.
            _statusMessage.value = result.statusMessageOrNull()
            // Resolve every row against the refreshed manifest.
            _rows.value = _rows.value.map { row ->
                val resolved = FirmwareVersionsManager.resolveLatestForType(row.type)
                // Resolution runs after the refresh even when it failed, using whatever manifest
                // the manager then holds.
                row.copy(
                    latestDsp = resolved.latestDsp,
                    latestBle = resolved.latestBle,
                    found = resolved.found,
                    refreshing = false,
                )
            }
            val resolvedCount = _rows.value.count { it.found }
            trackCheck(
                trigger = "auto_expand",
                result = result,
                extra = mapOf("device_count" to _rows.value.size.toString(),
                              "resolved_count" to resolvedCount.toString()),
            )
            // Only the full refresh drives loading; single-row refreshes leave it untouched.
            _loading.value = false
            releaseRefresh()
        }
    }

    /**
     * Refresh a single device type. The whole manifest is fetched; only the
     * row for the requested type is updated.
     */
    fun onRefreshRow(type: DeviceType) {
        if (!acquireRefresh("row:${type.name}")) return
        // Clears any earlier failure so a stale message does not outlive a new attempt.
        _statusMessage.value = null
        // Only the requested row is marked checking; the others keep their last values.
        _rows.value = _rows.value.map { if (it.type == type) it.copy(refreshing = true) else it }
        scope.launch {
            val result = FirmwareVersionsManager.refreshVersionsVerbose()
            _statusMessage.value = result.statusMessageOrNull()
            val resolved = FirmwareVersionsManager.resolveLatestForType(type)
            _rows.value = _rows.value.map {
                if (it.type == type) it.copy(
                    latestDsp = resolved.latestDsp,
                    latestBle = resolved.latestBle,
                    found = resolved.found,
                    refreshing = false,
                ) else it
            }
            trackCheck(
                trigger = "manual_refresh",
                result = result,
                extra = mapOf(
                    "device_type" to type.name,
                    "manifest_entry_found" to resolved.found.toString(),
                    "latest_dsp" to (resolved.latestDsp ?: "none"),
                    "latest_ble" to (resolved.latestBle ?: "none"),
                ),
            )
            releaseRefresh()
        }
    }

    /**
     * Debounce + in-flight guard. Returns true when the caller may proceed
     * with a fresh fetch; false when a fetch is already running or a fetch
     * was just kicked off inside the cooldown window. Synchronized because two
     * simultaneous taps on a device row both want true.
     */
    @Synchronized
    private fun acquireRefresh(reason: String): Boolean {
        val now = System.currentTimeMillis()
        // Debounce counts from the start of the last refresh, not its end. Taps at 10 000 ms and
        // 10 900 ms give sinceLast = 900 < 1500, so the second is dropped. On the first call
        // lastRefreshStartedAt is 0, so sinceLast is the whole epoch time and never blocks.
        val sinceLast = now - lastRefreshStartedAt
        val blocked = when {
            refreshInFlight -> "a refresh is already in flight"
            sinceLast < DEBOUNCE_MS ->
                "debounced (${sinceLast}ms since last, window ${DEBOUNCE_MS}ms)"
            else -> null
        }
        if (blocked != null) {
            log("Refresh ignored ($reason) — $blocked")
            return false
        }
        // Both fields are set inside the synchronized block, so only one caller of two racing taps
        // sees true.
        refreshInFlight = true
        lastRefreshStartedAt = now
        return true
    }

    /** Called at the end of a refresh coroutine to allow the next one. */
    private fun releaseRefresh() {
        // Must run at the end of every refresh coroutine; until it does, acquireRefresh returns
        // false for every later request.
        refreshInFlight = false
    }

    /**
     * Several devices of one type give a single row; OTHER is never listed. A missing cache yields
     * an empty list.
     */
    private fun loadCachedTypes(): List<DeviceType> =
        DataBaseManager.loadFromCache("devices_v11.json", ListSerializer(Device.serializer()))
            ?.map { it.type }
            ?.filter { it != DeviceType.OTHER }
            ?.distinct()
            ?.sortedBy { it.title }
            ?: emptyList()

    /**
     * Sends the firmware_check analytic event for a finished refresh.
     */
    private fun trackCheck(
        trigger: String,
        result: FirmwareRefreshResult,
        extra: Map<String, String> = emptyMap(),
    ) {
        val params = hashMapOf<String, String>(
            "trigger" to trigger,
            "result" to if (result is FirmwareRefreshResult.Success) "success" else "failed",
        )
        when (result) {
            is FirmwareRefreshResult.Success -> {
                params["changed"] = result.changed.toString()
            }
            is FirmwareRefreshResult.Failed -> {
                params["reason"] = result.reason
                params["cached_fallback"] = result.cachedFallbackAvailable.toString()
            }
        }
        // Added last, so an extra key with the same name replaces trigger, result, changed, reason
        // or cached_fallback.
        params.putAll(extra)
        AnalyticsManager.trackEvent(AnalyticEvent.FIRMWARE_CHECK, params)
    }

    /** Maps the verbose result to the one-line status label, or null on success. */
    private fun FirmwareRefreshResult.statusMessageOrNull(): String? = when (this) {
        is FirmwareRefreshResult.Success -> null
        is FirmwareRefreshResult.Failed ->
            if (cachedFallbackAvailable) "Couldn't refresh — showing last saved versions."
            else "Couldn't reach updates.example to check firmware. Check your connection and try again."
    }

    private fun log(message: String) {
        AppFileLogger.log("$LOG_TAG $message")
    }

    /** Cancel the scope when the screen leaves composition. */
    fun onDispose() {
        // After this, coroutines launched on the scope are cancelled.
        scope.cancel()
    }

    companion object {
        private const val LOG_TAG = "[FWCheck]"

        /** Minimum gap between the starts of two refreshes. */
        private const val DEBOUNCE_MS = 1500L
    }
}
