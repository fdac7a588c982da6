/*
 * Holds the settings screen's state as StateFlows: the Strava display name, the YouTube email, the
 * app version and the developer-mode flag. These are read from SettingsManager and AuthManager
 * when the object is constructed. Each sign-in or sign-out call runs an AuthManager call in a
 * coroutine on the IO dispatcher and then calls fillAccounts, so the flows show the new account
 * state.
 */
package com.callelia.desktop.ui.screens.settings

import com.alphicc.brick.TreeRouter
import com.callelia.desktop.managers.AuthManager
import com.callelia.desktop.managers.SettingsManager
import com.callelia.desktop.models.settings.UnitsSystem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class SettingsScreenViewModel(private val router: TreeRouter) {

    private val _stravaUserName = MutableStateFlow<String?>(null)
    val stravaUserName: StateFlow<String?> = _stravaUserName

    private val _youtubeUserName = MutableStateFlow<String?>(null)
    val youtubeUserName: StateFlow<String?> = _youtubeUserName

    private val _version = MutableStateFlow("")
    val version: StateFlow<String> = _version

    private val _isDevMode = MutableStateFlow(false)
    val isDevMode: StateFlow<Boolean> = _isDevMode

    /**
     * Counts version clicks since the last toggle and goes back to 0 on the seventh.
     */
    private var clickCount = 0

    init {
        _version.value = SettingsManager.version
        _isDevMode.value = SettingsManager.settings.isDevMode
        fillAccounts()
    }

    private fun fillAccounts() {
        val athlete = AuthManager.stravaAthlete
        val youtubeProfile = AuthManager.youtubeProfile

        if (athlete != null) {
            // The flow is null only when there is no athlete; names that are null become empty
            // strings, so firstname "Ana" with no lastname gives "Ana ", and both missing give "
            // ".
            _stravaUserName.value = "${athlete.firstname ?: ""} ${athlete.lastname ?: ""}"
        } else {
            _stravaUserName.value = null
        }
        if (youtubeProfile != null) {
            _youtubeUserName.value = youtubeProfile.email
        } else {
            _youtubeUserName.value = null
        }
    }

    // Every seventh click on the version toggles developer mode.
    fun onVersionClicked() {
        clickCount++
        if (clickCount >= 7) {
            clickCount = 0
            _isDevMode.value = !_isDevMode.value
            SettingsManager.toggleDevMode()
        }
    }

    fun changeUnitSystem(unit: UnitsSystem) {
        SettingsManager.changeUnitSystem(unit)
    }

    fun launchSignInWithYoutube() {
        // Each call builds a new CoroutineScope, and the empty onDestroy never cancels it, so the
        // job keeps running after the screen closes.
        CoroutineScope(Dispatchers.IO).launch {
            val isSuccessfulSignIn = AuthManager.launchSignInWithYouTube()
            // A failed sign-in leaves both flows as they were.
            if (isSuccessfulSignIn) {
                fillAccounts()
            }
        }
    }

    fun launchSignInWithStrava() {
        CoroutineScope(Dispatchers.IO).launch {
            val isSuccessfulSignIn = AuthManager.launchSignInWithStrava()
            if (isSuccessfulSignIn) {
                fillAccounts()
                // SettingsManager hears of the sign-in only after it succeeds and the name flows
                // are refreshed.
                SettingsManager.didStravaSignIn()
            }
        }
    }

    // Strava-only logout; the YouTube account is left signed in.
    fun launchSignOutStrava() {
        CoroutineScope(Dispatchers.IO).launch {
            AuthManager.logoutStrava()
            // The sign-out gives no result to check, so the accounts are always re-read.
            fillAccounts()
            SettingsManager.didStravaSignOut()
        }
    }

    fun launchSignOutYoutube() {
        CoroutineScope(Dispatchers.IO).launch {
            AuthManager.logoutYoutube()
            fillAccounts()
        }
    }

    fun onBackClicked() {
        router.backChild()
    }

    fun onDestroy() {

    }

}
