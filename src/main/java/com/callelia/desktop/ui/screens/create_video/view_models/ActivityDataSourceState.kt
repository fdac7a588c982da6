/*
 * Holds the editor's view of the search for an activity matching the clips: a phase, defaulting to
 * NONE, and the details of the match when there is one.
 */
package com.callelia.desktop.ui.screens.create_video.view_models

/** Where finding the clips' activity stands, and what was found. */
data class ActivityDataSourceState(
    val state: ActivityDataSourceStateOption = ActivityDataSourceStateOption.NONE,
    val info: ActivityDataSourceStateInfo? = null,
)

/**
 * NONE is the phase before any search has run.
 */
enum class ActivityDataSourceStateOption {
    NONE,
    LOADING,
    FOUND,
    NOT_FOUND,
}

/** The found activity as the editor shows it; for a file only its name is known. */
data class ActivityDataSourceStateInfo(
    val name: String?,
    val city: String?,
    val date: String?,
    val isManualSelected: Boolean?,
    val totalOffset: Int? = null,
    val dateOffset: String? = null,
    val gpxFitFileName: String? = null,
)
