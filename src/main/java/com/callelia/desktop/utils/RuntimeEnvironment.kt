/*
 * Tells a staging build from a production one by the app's full version string; any version
 * without "staging" counts as Production.
 */
package com.callelia.desktop.utils

import com.callelia.desktop.managers.SettingsManager

object RuntimeEnvironment {
    enum class Environment {
        Production,
        Staging,
    }

    /** A staging build says so in its full version, for example "1.4.0-staging.12". */
    fun detectEnvironment(): Environment =
        if (SettingsManager.getVersionFull().contains("staging", ignoreCase = true)) Environment.Staging
        else Environment.Production
}
