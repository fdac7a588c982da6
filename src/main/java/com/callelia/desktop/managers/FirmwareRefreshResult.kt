package com.callelia.desktop.managers

/**
 * Outcome of a firmware manifest refresh.
 */
sealed class FirmwareRefreshResult {
    /**
     * The refresh succeeded.
     *
     * @property changed whether the refresh changed the result.
     */
    data class Success(val changed: Boolean) : FirmwareRefreshResult()

    /**
     * The refresh failed.
     *
     * @property reason description of the failure.
     * @property cachedFallbackAvailable true when a cached value is available to fall back on.
     */
    data class Failed(val reason: String, val cachedFallbackAvailable: Boolean) : FirmwareRefreshResult()
}
