package com.callelia.desktop.ui.screens.footage

/**
 * Throttle window for the filter/sort re-runs.
 */
private const val FILTER_AND_SORT_THROTTLE_MS = 120L
