/*
 * Runs the main window: it tracks which menu tab is shown and which router supplies that tab's
 * content, and it runs startup checks. The devices, create-video and saved-videos routers are each
 * built once, at construction, by branching the global router on the main screen key and adding
 * that tab's component. Switching tabs only swaps the router that containerRouter exposes.
 * Settings and the update screen are instead pushed as children of the global router. On init it
 * detects a just-finished update from this class's user preferences node and loads corrupted-file
 * and dev-mode state. Only when no update success was found does it look for a newer version.
 */
package com.callelia.desktop.ui.screens.main

import com.alphicc.brick.Component
import com.alphicc.brick.DataContainer
import com.alphicc.brick.TreeRouter
import com.callelia.desktop.router
import com.callelia.desktop.managers.AnalyticEvent
import com.callelia.desktop.managers.AnalyticScreen
import com.callelia.desktop.managers.AnalyticsManager
import com.callelia.desktop.managers.AnalyticsProfile
import com.callelia.desktop.managers.AppVersionInfo
import com.callelia.desktop.managers.AppVersionsManager
import com.callelia.desktop.managers.DataBaseManager
import com.callelia.desktop.managers.SettingsManager
import com.callelia.desktop.ui.screens.Screen
import com.callelia.desktop.ui.screens.Screens
import com.callelia.desktop.ui.screens.app_update.ApplicationUpdateScreen
import com.callelia.desktop.ui.screens.app_update.ApplicationUpdateViewModel
import com.callelia.desktop.utils.extensions.isWindows
import com.callelia.desktop.utils.mac.MoveAppMac
import java.util.prefs.Preferences
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow

class MainScreenViewModel {
    companion object {
        /**
         * The same preference key holds a version string on Windows and a boolean on other
         * platforms, so reads and writes must use the matching type per platform.
         */
        const val APP_UPDATE_SUCCESS_KEY = "APP_UPDATE_SUCCESS_KEY"
        const val DID_ACCEPT_UPDATE = "DID_ACCEPT_UPDATE"
    }

    private val devicesScreenMenuRouter: TreeRouter = router
        .branch(Screens.mainScreen.key)
        .apply { addComponent(Screens.devicesScreen, this) }
    private val createVideoScreenMenuRouter: TreeRouter = router
        .branch(Screens.mainScreen.key)
        .apply { addComponent(Screens.createVideoScreen, this) }
    private val savedVideosScreenMenuRouter: TreeRouter = router
        .branch(Screens.mainScreen.key)
        .apply { addComponent(Screens.savedVideosScreen, this) }
    val moveAppMac = MoveAppMac(false)

    /**
     * currentScreen and containerRouter must change together; onMenuClicked and openTab always set
     * both, and the initial DEVICES value matches devicesScreenMenuRouter.
     */
    val currentScreen = MutableStateFlow(Screen.DEVICES)
    val containerRouter = MutableStateFlow(devicesScreenMenuRouter)
    val isDevMode = MutableStateFlow(false)
    val isAppUpdateSuccess = MutableStateFlow(false)
    val corruptedFiles = MutableStateFlow<List<String>>(emptyList())

    private val viewModelScope = CoroutineScope(Dispatchers.Main)

    init {
        if (isWindows()) {
            // On Windows the key holds the version that was running before the update
            val prefs: Preferences = Preferences.userRoot().node(this.javaClass.name)
            val oldVersion = prefs[APP_UPDATE_SUCCESS_KEY, ""]
            val currentVersion = SettingsManager.getVersion()
            // An empty value means no update is pending. For example, stored "1.2.0" with current
            // "1.3.0" reports success, while an equal version reports nothing.
            if (oldVersion.isNotEmpty() && currentVersion != oldVersion) {
                isAppUpdateSuccess.value = true
                AnalyticsManager.trackEvent(AnalyticEvent.APP_UPDATE, hashMapOf("step" to "success"))
                AnalyticsProfile.incrementProfile("appUpdateCount")
            }
            // The key is cleared on every launch, so success is reported at most once per stored
            // version.
            prefs.put(APP_UPDATE_SUCCESS_KEY, "")
            prefs.sync()
        } else {
            val prefs: Preferences = Preferences.userRoot().node(this.javaClass.name)
            // Here the flag is not cleared during init; it stays true, and is re-reported on each
            // launch, until closeSuccessUpdateAppDialog writes false.
            isAppUpdateSuccess.value = prefs.getBoolean(APP_UPDATE_SUCCESS_KEY, false)
            if (isAppUpdateSuccess.value) {
                AnalyticsManager.trackEvent(AnalyticEvent.APP_UPDATE, hashMapOf("step" to "success"))
                AnalyticsProfile.incrementProfile("appUpdateCount")
            }
        }
        // Only the current value is copied, so later changes to the database manager's flow are
        // not reflected here.
        corruptedFiles.value = DataBaseManager.getCorruptedFiles().value
        isDevMode.value = SettingsManager.settings.isDevMode
        moveAppMac.checkState()
        // This must run after the update-success check above, because checkApplicationVersion
        // returns early when isAppUpdateSuccess is true.
        checkApplicationVersion()
        observerDeveloperMode()
    }

    /**
     * Each collector runs in its own coroutine on the Main dispatcher. Non-null edit requests jump
     * to the create-video tab through onMenuClicked, which also logs a screen view.
     */
    private fun observerDeveloperMode() {
        viewModelScope.launch {
            SettingsManager.isDevMode.collect {
                isDevMode.value = it
            }
        }
        viewModelScope.launch {
            Screens.editVideo.collect {
                if (it != null) onMenuClicked(Screen.CREATE_VIDEO)
            }
        }
        viewModelScope.launch {
            Screens.editVideos.collect {
                if (it != null) onMenuClicked(Screen.CREATE_VIDEO)
            }
        }
        viewModelScope.launch {
            Screens.openTab.collect {
                it?.let { request -> openTab(request.screen) }
            }
        }
    }

    fun onMenuClicked(screen: Screen) {
        // valueOf throws IllegalArgumentException if an AnalyticScreen constant with the same name
        // as the Screen does not exist.
        AnalyticsManager.trackScreenView(AnalyticScreen.valueOf(screen.name).type)
        // Settings opens as a child of the global router, so the current tab and its router are
        // left unchanged.
        if (screen == Screen.SETTINGS) {
            router.addChild(Screens.settingsScreen, router)
        } else {
            currentScreen.value = screen
            // Every screen other than DEVICES and CREATE_VIDEO, apart from SETTINGS handled above,
            // falls back to the saved-videos router.
            containerRouter.value = when (screen) {
                Screen.DEVICES -> devicesScreenMenuRouter
                Screen.CREATE_VIDEO -> createVideoScreenMenuRouter
                else -> savedVideosScreenMenuRouter
            }
        }
    }

    fun openCreateVideoTab() = openTab(Screen.CREATE_VIDEO)
    /**
     * Unlike onMenuClicked, this has no SETTINGS branch, so passing SETTINGS sets currentScreen to
     * SETTINGS and shows the saved-videos router.
     */
    fun openTab(screen: Screen) {
        AnalyticsManager.trackScreenView(AnalyticScreen.valueOf(screen.name).type)
        currentScreen.value = screen
        containerRouter.value = when (screen) {
            Screen.DEVICES -> devicesScreenMenuRouter
            Screen.CREATE_VIDEO -> createVideoScreenMenuRouter
            else -> savedVideosScreenMenuRouter
        }
    }

    fun dismissCorruptedCacheDialog() {
        corruptedFiles.value = emptyList()
    }

    fun closeMoveAppDialog() {
        moveAppMac.cancel()
    }

    fun confirmMoveApplication() {
        moveAppMac.confirm()
    }

    private fun checkApplicationVersion() {
        if (isAppUpdateSuccess.value) {
            return
        }
        viewModelScope.launch {
            val (isNewVersionAvailable, latestVersion) = AppVersionsManager.isNewVersionAvailable()
            // The update screen is shown only when a newer version is reported and its info is
            // non-null.
            if (isNewVersionAvailable && latestVersion != null) {
                showVersionUpdateScreen(latestVersion)
            }
        }
    }

    /**
     * Writes each platform's "no update" value (an empty string on Windows, false elsewhere),
     * resets DID_ACCEPT_UPDATE, and syncs before hiding the dialog.
     */
    fun closeSuccessUpdateAppDialog() {
        if (isWindows()) {
            val prefs: Preferences = Preferences.userRoot().node(this.javaClass.name)
            prefs.put(APP_UPDATE_SUCCESS_KEY, "")
            prefs.putBoolean(DID_ACCEPT_UPDATE, false)
            prefs.sync()
        } else {
            val prefs: Preferences = Preferences.userRoot().node(this.javaClass.name)
            prefs.putBoolean(APP_UPDATE_SUCCESS_KEY, false)
            prefs.putBoolean(DID_ACCEPT_UPDATE, false)
            prefs.sync()
        }
        isAppUpdateSuccess.value = false
    }

    private fun showVersionUpdateScreen(appVersionInfo: AppVersionInfo) {
        // addChild below passes the global router as the argument, so onCreate finds it in
        // rawData. onDestroy receives the container holding the view model that onCreate built.
        val screen = Component<ApplicationUpdateViewModel>(
            key = "ApplicationUpdate",
            onCreate = { _, argument ->
                argument.createUpdateViewModel(appVersionInfo)
            },
            onDestroy = {
                it.destroyUpdateViewModel()
            },
            content = { ApplicationUpdateScreen(it.get()) }
        )
        router.addChild(screen, router)
    }

    private fun DataContainer.createUpdateViewModel(
        appVersionInfo: AppVersionInfo
    ): ApplicationUpdateViewModel {
        val router = rawData
        // Any argument that is not a TreeRouter fails the component's creation with an exception.
        if (router !is TreeRouter) {
            throw IllegalArgumentException("Argument type incorrect")
        }
        return ApplicationUpdateViewModel(router, appVersionInfo)
    }

    private fun DataContainer.destroyUpdateViewModel() {
        val screenViewModel = rawData
        // rawData here must be the ApplicationUpdateViewModel returned by createUpdateViewModel,
        // so that its onDestroy runs when the component is removed.
        if (screenViewModel !is ApplicationUpdateViewModel) {
            throw IllegalArgumentException("Argument type incorrect")
        }
        screenViewModel.onDestroy()
    }
}
