/*
 * The four top-level destinations of the main menu, kept in their declaration order.
 */
package com.callelia.desktop.ui.screens

/** The entries of the main menu; each has an AnalyticScreen of the same name. */
enum class Screen {
    DEVICES,
    CREATE_VIDEO,
    SAVED_VIDEOS,
    SETTINGS,
}
