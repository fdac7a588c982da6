/*
 * A closed set of two outcomes; the screen tells them apart with is checks.
 */
package com.callelia.desktop.ui.screens.app_update

/** The step after a download: the update is being installed, or it failed with [Error.message]. */
sealed class UpdateStatus {
    object InProgress : UpdateStatus()

    data class Error(val message: String) : UpdateStatus()
}
