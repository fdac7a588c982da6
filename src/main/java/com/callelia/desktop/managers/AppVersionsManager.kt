/*
 * Checks for a newer app release by fetching the latest version from VersionsRepository and
 * comparing it with SettingsManager.getVersion; a failed request is logged and treated as no
 * update.
 */
package com.callelia.desktop.managers

import com.callelia.desktop.AppFileLogger
import com.callelia.desktop.LogLevel
import com.callelia.desktop.network.core.ServerResult
import com.callelia.desktop.network.repository.VersionsRepository
import com.callelia.desktop.utils.compareVersions

object AppVersionsManager {
    /**
     * Asks the app-version server for the latest release. True, with that release, only when it
     * is newer than the running version; a failed request counts as no new version.
     */
    suspend fun isNewVersionAvailable(): Pair<Boolean, AppVersionInfo?> =
        when (val response = VersionsRepository().getAppVersion()) {
            is ServerResult.Success -> {
                val latest = response.result
                // compareVersions above 0 means the server's version is newer. The release info is
                // returned either way, so an equal or older release comes back with false.
                Pair(compareVersions(latest.version, SettingsManager.getVersion()) > 0, latest)
            }
            is ServerResult.Error -> {
                AppFileLogger.log("AppVersionsManager: app version check failed (${response.code}): ${response.message}", LogLevel.WARN)
                Pair(false, null)
            }
        }
}
