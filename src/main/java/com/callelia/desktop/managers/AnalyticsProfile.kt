/*
 * Keeps the user's profile properties in a concurrent map and logs each change; counters go
 * through incrementProfile, every other value through setProfile.
 */
package com.callelia.desktop.managers

import com.callelia.desktop.AppFileLogger
import java.util.concurrent.ConcurrentHashMap

/** The user's profile properties (counters, flags, last-use times), recorded in the log as they change. */
object AnalyticsProfile {
    private val profile = ConcurrentHashMap<String, Any>()

    fun incrementProfile(key: String, by: Long = 1) {
        // merge is atomic per key: a missing key starts at by, and a Long adds by (4 with by 2
        // gives 6). A value that is not a Long, left by setProfile, counts as 0.
        val value = profile.merge(key, by) { old, add -> (old as? Long ?: 0L) + (add as Long) }
        AppFileLogger.log("[analytics] profile $key = $value")
    }

    /** Records that the user has used a feature. */
    fun markProfileFlag(key: String) = setProfile(key, true)

    /** Sets several properties at once. */
    fun setProfile(properties: org.json.JSONObject) {
        properties.keySet().forEach { key -> setProfile(key, properties.get(key)) }
    }
    /** Records now as the last time of [key] ("lastFirmwareUpdateAt", "lastExportAt"). */
    fun touch(key: String) = setProfile(key, System.currentTimeMillis())

    fun setProfile(key: String, value: Any) {
        profile[key] = value
        AppFileLogger.log("[analytics] profile $key = $value")
    }
}
