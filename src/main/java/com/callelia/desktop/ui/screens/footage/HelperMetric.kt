package com.callelia.desktop.ui.screens.footage

/** A per-activity stat series with its display label. */
enum class HelperMetric(val label: String) {
    /**
     * Declaration order sets the order that availableHelperMetrics() returns.
     */
    HEART_RATE("Heart Rate"),
    POWER("Power"),
    SPEED("Speed"),
    ELEVATION("Elevation");
}
