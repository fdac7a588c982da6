/*
 * Backs the settings screen by exposing read-only StateFlows over private MutableStateFlows that
 * the screen observes. On creation it copies the version and developer-mode flag from
 * SettingsManager and fills the account names from AuthManager. Sign-in, sign-out and log sending
 * run in IO coroutines, and account changes end with fillAccounts so the names match AuthManager.
 * The clear-cache flow is onClearCacheClicked to show the alert, then one of the clear or cancel
 * methods to hide it; a clear sets a toast that closeSuccessToast removes.
 */
package com.callelia.desktop.ui.screens.settings

import com.alphicc.brick.TreeRouter
import com.callelia.desktop.managers.AnalyticsManager
import com.callelia.desktop.managers.AuthManager
import com.callelia.desktop.managers.DataBaseManager
import com.callelia.desktop.managers.SettingsManager
import com.callelia.desktop.models.settings.UnitsSystem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class SettingsScreenViewModel(
    private val router: TreeRouter,
) {

    private val _stravaUserName = MutableStateFlow<String?>(null)
    val stravaUserName: StateFlow<String?> = _stravaUserName

    private val _youtubeUserName = MutableStateFlow<String?>(null)
    val youtubeUserName: StateFlow<String?> = _youtubeUserName

    private val _showClearCacheAlert = MutableStateFlow(false)
    val showClearCacheAlert: StateFlow<Boolean> = _showClearCacheAlert

    private val _version = MutableStateFlow("")
    val version: StateFlow<String> = _version

    private val _isDevMode = MutableStateFlow(false)
    val isDevMode: StateFlow<Boolean> = _isDevMode

    private val _toastMessage = MutableStateFlow<String?>(null)
    val toastMessage: StateFlow<String?> = _toastMessage

    /**
     * Counts version taps since this view model was created; it is not saved.
     */
    private var clickCount = 0

    init {
        _version.value = SettingsManager.getVersion()
        _isDevMode.value = SettingsManager.settings.isDevMode

        fillAccounts()
    }

    private fun fillAccounts() {
        val athlete = AuthManager.getStravaAthlete()
        val youtubeProfile = AuthManager.getYoutubeProfile()

        if (athlete != null) {
            // orEmpty keeps a missing name part from printing as "null", so firstname "Ann" with a
            // null lastname gives "Ann " with a trailing space.
            _stravaUserName.value =
                "${athlete.firstname.orEmpty()} ${athlete.lastname.orEmpty()}"
        } else {
            _stravaUserName.value = null
        }

        if (youtubeProfile != null) {
            _youtubeUserName.value = youtubeProfile.email
        } else {
            _youtubeUserName.value = null
        }
    }

    // Every seventh click on the version toggles developer mode
    fun onVersionClicked() {
        clickCount++
        if (clickCount >= 7) {
            // Resetting means another full run of seven taps is needed to toggle back.
            clickCount = 0
            val currentDevMode = _isDevMode.value
            // The local flag and the stored setting are flipped separately, so they agree only
            // because init copied the stored value.
            _isDevMode.value = !currentDevMode
            SettingsManager.toggleDevMode()
        }
    }

    fun changeUnitSystem(unit: UnitsSystem) {
        SettingsManager.changeUnitSystem(unit)
    }

    fun sendLogsWithEmail(userEmail: String? = null) {
        // A fresh scope is made on each call and nothing cancels it; onDestroy does nothing.
        CoroutineScope(Dispatchers.IO).launch {
            sendLogs(userEmail)
        }
    }

    fun launchSignInWithYoutube() {
        CoroutineScope(Dispatchers.IO).launch {
            val isSuccessfulSignIn = AuthManager.launchSignInWithYouTube()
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
                // Runs only after a successful sign-in, once the name has been refreshed.
                SettingsManager.didStravaSignIn()
            }
        }
    }

    fun launchSignOutStrava() {
        CoroutineScope(Dispatchers.IO).launch {
            // The names are refreshed whether or not the logout succeeded.
            AuthManager.logoutStrava()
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

    fun onClearCacheClicked() {
        _showClearCacheAlert.value = true
        // Clears any earlier toast while the alert is open.
        _toastMessage.value = null
    }

    fun clearAllFiles() {
        // Removes settings as well as the cache, unlike clearTempFiles.
        DataBaseManager.clearCacheAndSettings()
        _showClearCacheAlert.value = false
        _toastMessage.value = "All files have been successfully removed"
    }

    fun clearTempFiles() {
        DataBaseManager.clearCache()
        _showClearCacheAlert.value = false
        _toastMessage.value = "Temporary files have been successfully removed"
    }

    fun cancelClearCache() {
        _showClearCacheAlert.value = false
    }

    fun onBackClicked() {
        router.backChild()
    }

    fun closeSuccessToast() {
        _toastMessage.value = null
    }

    /** Sends the log file to support; the toast says whether it went. */
    private fun sendLogs(userEmail: String?) {
        // userEmail may be null, which is the default from sendLogsWithEmail.
        val isSent = AnalyticsManager.sendLogsToSentry("userSentLogs", userEmail)
        // Set from the IO coroutine; a StateFlow value can be written from any thread.
        _toastMessage.value = if (isSent) "The logs have been sent" else "The logs could not be sent"
    }

    fun onDestroy() {}
}
