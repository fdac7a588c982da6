package com.callelia.desktop.ui.screens.footage

/** Submenus of the settings popup. */
internal enum class SettingsSubmenu(val label: String) {
    /**
     * A new constant must be handled by every exhaustive when over this enum.
     */
    MAP_STYLE("Map style"),
    SEGMENT_COLOURS("Segment colours"),
}
