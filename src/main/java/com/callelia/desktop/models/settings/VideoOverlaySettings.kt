/*
 * Holds the overlay's display choices and the offsets that place the activity against the video.
 * Every field has a default, so a stored file that lacks a key still decodes. totalOffset is
 * summed on each read, so changing any var offset counts at once. For example, localOffset 3600,
 * advanceSyncOffset 0, activityOffset 5, videoOffset 2 and adjustActivityOffset -1 give 3602.
 * syncTimestamp and epochSecond take no part in the sum.
 */
package com.callelia.desktop.models.settings

import java.io.File
import kotlinx.serialization.Serializable

/**
 * The metrics overlay of an exported video: where its activity comes from, how the activity is
 * aligned with the video, and what the overlay shows. Kept in overlay_settings_v2.json.
 */
@Serializable
data class VideoOverlaySettings(
    var dataSource: ActivityDataSource = ActivityDataSource.NONE,
    /** Seconds the advanced sync moved the activity's map. */
    var activityOffset: Int = 0,
    /** Seconds the advanced sync moved the video. */
    var videoOffset: Int = 0,
    /** Seconds the user nudged the match by hand. */
    var adjustActivityOffset: Int = 0,
    /** Seconds between the activity's clock and the video's, as the match found them. */
    val localOffset: Int = 0,
    val advanceSyncOffset: Int = 0,
    val syncTimestamp: Long = 0,
    val epochSecond: Long = 0,
    val showMap: Boolean = true,
    val showFocusGraph: Boolean = true,
    val showGPSLabels: Boolean = true,
    val showDashboard: Boolean = true,
    val metricsDashboard: List<MetricsDashboard> = listOf(MetricsDashboard.SPEED, MetricsDashboard.HR, MetricsDashboard.CADENCE, MetricsDashboard.POWER),
    val focusGraph: MetricsDashboard = MetricsDashboard.ELEVATION,
    val mapStyle: MapStyle = MapStyle.OUTDOORS,
    val mapZoom: MapZoom = MapZoom.NEIGHBORHOOD,
    val rideColor: String = "#FF3010",
    val pathColor: String = "#FFFFFF",
    var gpxFitFilePath: String = "",
    val unit: UnitsSystem = UnitsSystem.METRIC,
) {
    /** Seconds the activity is shifted against the video: the match's offset, the advanced sync and the nudge. */
    val totalOffset: Int
        get() = localOffset + advanceSyncOffset + activityOffset - videoOffset + adjustActivityOffset

    /**
     * Only the last path segment. An empty path gives an empty name.
     */
    fun gpxFitFileName(): String = File(gpxFitFilePath).name

    /**
     * Flat map of the display choices only; offsets, colours and the file path are left out. The
     * dashboard keeps its order, "SPEED,HR,CADENCE,POWER" by default.
     */
    fun toHashMap(): HashMap<String, String> = hashMapOf(
        "dataSource" to dataSource.name,
        "showMap" to showMap.toString(),
        "showFocusGraph" to showFocusGraph.toString(),
        "showGPSLabels" to showGPSLabels.toString(),
        "showDashboard" to showDashboard.toString(),
        "metricsDashboard" to metricsDashboard.joinToString(",") { it.name },
        "focusGraph" to focusGraph.name,
        "mapStyle" to mapStyle.name,
        "mapZoom" to mapZoom.name,
        "unit" to unit.name,
    )
}
