package com.callelia.desktop.ui.screens.footage

import com.callelia.desktop.managers.AuthManager

/**
 * Logs out of Strava after its token was found to be invalid.
 */
internal suspend fun logoutStravaAfterTokenInvalid() {
    AuthManager.logoutStrava(false)
}
