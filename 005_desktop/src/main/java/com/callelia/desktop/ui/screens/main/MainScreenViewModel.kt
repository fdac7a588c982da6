/*
 * Holds the main screen's state: which menu tab is selected, which router fills the content area,
 * and the flags that drive the startup dialogs. On construction it reads a Preferences node keyed
 * by this class's name to detect an update that finished, then runs the startup dialogs in order:
 * first the macOS move-app state, then the analytics consent prompt, then the version check. Each
 * later step is reached only when the earlier one has nothing pending. The UI observes the exposed
 * MutableStateFlows and calls back into the public methods.
 */
package com.callelia.desktop.ui.screens.main

import com.alphicc.brick.Component
import com.alphicc.brick.TreeRouter
import com.callelia.desktop.router
import com.callelia.desktop.managers.AnalyticEvent
import com.callelia.desktop.managers.AnalyticScreen
import com.callelia.desktop.managers.AnalyticsManager
import com.callelia.desktop.managers.AppVersionInfo
import com.callelia.desktop.managers.AppVersionsManager
import com.callelia.desktop.managers.SettingsManager
import com.callelia.desktop.models.video.Video
import com.callelia.desktop.ui.screens.Screen
import com.callelia.desktop.ui.screens.Screen.CREATE_VIDEO
import com.callelia.desktop.ui.screens.Screen.DEVICES
import com.callelia.desktop.ui.screens.Screen.SETTINGS
import com.callelia.desktop.ui.screens.Screens
import com.callelia.desktop.ui.screens.app_update.ApplicationUpdateScreen
import com.callelia.desktop.ui.screens.app_update.ApplicationUpdateViewModel
import com.callelia.desktop.utils.extensions.isWindows
import com.callelia.desktop.utils.mac.MoveAppMac

import java.util.prefs.Preferences

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class MainScreenViewModel {

    companion object {
        const val APP_UPDATE_SUCCESS_KEY = "APP_UPDATE_SUCCESS_KEY"
        const val DID_ACCEPT_UPDATE = "DID_ACCEPT_UPDATE"
    }

    /**
     * The three routers are built once, up front, as separate branches under the main screen key,
     * each holding a single component. Switching tabs swaps which router is published, so each tab
     * keeps its own stack.
     */
    private val devicesScreenMenuRouter = router
        .branch(Screens.mainScreen.key)
        .apply { addComponent(Screens.devicesScreen, this) }
    private val createVideoScreenMenuRouter = router
        .branch(Screens.mainScreen.key)
        .apply { addComponent(Screens.createVideoScreen, this) }
    private val savedVideosScreenMenuRouter = router
        .branch(Screens.mainScreen.key)
        .apply { addComponent(Screens.savedVideosScreen, this) }

    val moveAppMac = MoveAppMac(false)

    /**
     * currentScreen and containerRouter must change together; both start on the devices tab.
     */
    val currentScreen = MutableStateFlow<Screen>(DEVICES)
    val containerRouter = MutableStateFlow(devicesScreenMenuRouter)

    val isDevMode = MutableStateFlow(false)
    val askAnalyticsTrack = MutableStateFlow(false)
    val isAppUpdateSuccess = MutableStateFlow(false)
    private val viewModelScope = CoroutineScope(Dispatchers.Main)

    init {
        // On Windows the stored value is a version string. Update success means it is non-empty
        // and differs from the current version: stored "1.2" with current "1.3" gives true, while
        // stored "" gives false. The key is then cleared, so the next launch does not report
        // success again.
        if (isWindows()) {
            val preferences = Preferences.userRoot().node(MainScreenViewModel::class.java.name)
            val oldVersion = preferences.get(APP_UPDATE_SUCCESS_KEY, "")
            val currentVersion = SettingsManager.version
            if (oldVersion.isNotEmpty() && currentVersion != oldVersion) {
                isAppUpdateSuccess.value = true
                AnalyticsManager.trackEvent(AnalyticEvent.APP_UPDATE, hashMapOf("step" to "success"))
            }
            preferences.put(APP_UPDATE_SUCCESS_KEY, "")
            preferences.sync()
        } else {
            // Elsewhere the stored value is a boolean flag. It is not cleared here but in
            // closeSuccessUpdateAppDialog.
            val preferences = Preferences.userRoot().node(MainScreenViewModel::class.java.name)
            isAppUpdateSuccess.value = preferences.getBoolean(APP_UPDATE_SUCCESS_KEY, false)
            if (isAppUpdateSuccess.value) {
                AnalyticsManager.trackEvent(AnalyticEvent.APP_UPDATE, hashMapOf("step" to "success"))
            }
        }

        // Read synchronously so the flag is correct before the collector launched below delivers
        // its first value.
        isDevMode.value = SettingsManager.getSettings().isDevMode()
        // checkState must run before checkAnalyticsTrack, which reads moveAppState.
        moveAppMac.checkState()
        checkAnalyticsTrack()
        observerDeveloperMode()
    }

    private fun observerDeveloperMode() {
        viewModelScope.launch {
            SettingsManager.isDevMode().collect {
                isDevMode.value = it
            }
        }

        viewModelScope.launch {
            // Null emissions are ignored; any video switches the content area to the create-video
            // tab.
            Screens.editVideo.collect {
                it?.let {
                    openVideoEdit(it.copy())
                }
            }
        }
    }

    fun onMenuClicked(screen: Screen) {
        // valueOf throws if AnalyticScreen has no constant with the same name as the tapped
        // screen.
        AnalyticsManager.trackScreenView(AnalyticScreen.valueOf(screen.name).type)
        // Settings is pushed as a child of the root router, so the selected tab stays unchanged.
        if (screen == SETTINGS) {
            router.addChild(Screens.settingsScreen, router)
        } else {
            currentScreen.value = screen
            // Any screen other than DEVICES or CREATE_VIDEO maps to the saved-videos router.
            val menuRouter = when (screen) {
                DEVICES -> devicesScreenMenuRouter
                CREATE_VIDEO -> createVideoScreenMenuRouter
                else -> savedVideosScreenMenuRouter
            }
            containerRouter.value = menuRouter
        }
    }

    private fun openVideoEdit(video: Video) {
        AnalyticsManager.trackScreenView(AnalyticScreen.valueOf("CREATE_VIDEO").type)
        currentScreen.value = CREATE_VIDEO
        containerRouter.value = createVideoScreenMenuRouter
    }

    /**
     * Re-running the check lets the analytics and version flow continue once the move dialog no
     * longer blocks it.
     */
    fun closeMoveAppDialog() {
        moveAppMac.cancel()
        checkAnalyticsTrack()
    }

    fun confirmMoveApplication() {
        moveAppMac.confirm()
    }

    private fun checkAnalyticsTrack() {
        val isNeedMoveApplicationToApplicationsFolder =
            moveAppMac.moveAppState.value.isRunningFromDMG
        val isApplicationCopied = moveAppMac.moveAppState.value.isApplicationCopied
        val isApplicationCopying = moveAppMac.moveAppState.value.isApplicationCopying
        val failMoveApplication = moveAppMac.moveAppState.value.moveApplicationError.isNotEmpty()

        // The analytics prompt is considered only when no move from the disk image is needed, in
        // progress, finished or failed.
        if (!isNeedMoveApplicationToApplicationsFolder &&
            !isApplicationCopied &&
            !isApplicationCopying &&
            !failMoveApplication
        ) {
            val needAsk = AnalyticsManager.needAskTrackEvents()
            askAnalyticsTrack.value = AnalyticsManager.needAskTrackEvents()
            // When no prompt is shown, the version check runs now. Otherwise it waits for
            // confirmTrackAnalytics or cancelTrackAnalytics.
            if (!needAsk) {
                // If we already ask analytics dialog then check version
                checkApplicationVersion()
            }
        }
    }

    private fun checkApplicationVersion() {
        if (isAppUpdateSuccess.value) {
            // Don't check if update is success
            return
        }
        // Runs asynchronously; the update screen opens only when a newer version is reported
        // together with its info.
        viewModelScope.launch {
            val (isNewVersionAvailable, newVersionInfo) = AppVersionsManager.isNewVersionAvailable()
            if (isNewVersionAvailable && newVersionInfo != null) {
                showVersionUpdateScreen(newVersionInfo)
            }
        }
    }

    fun closeSuccessUpdateAppDialog() {
        // Each platform resets the key in its own storage format, a string on Windows and a
        // boolean elsewhere, and also clears DID_ACCEPT_UPDATE.
        if (isWindows()) {
            val preferences = Preferences.userRoot().node(MainScreenViewModel::class.java.name)
            preferences.put(APP_UPDATE_SUCCESS_KEY, "")
            preferences.putBoolean(DID_ACCEPT_UPDATE, false)
            preferences.sync()
        } else {
            val preferences = Preferences.userRoot().node(MainScreenViewModel::class.java.name)
            preferences.putBoolean(APP_UPDATE_SUCCESS_KEY, false)
            preferences.putBoolean(DID_ACCEPT_UPDATE, false)
            preferences.sync()
        }
        isAppUpdateSuccess.value = false
    }

    private fun showVersionUpdateScreen(newVersionInfo: AppVersionInfo) {
        // The component's view model takes the router from its data container and the captured
        // version info. On destroy, the view model's onDestroy is called.
        val screen = Component(
            itemName = "ApplicationUpdate",
            createNewItem = { _, dataContainer ->
                val router = dataContainer.get<TreeRouter>()
                ApplicationUpdateViewModel(
                    router = router,
                    newVersion = newVersionInfo
                )
            },
            onDestroyCallback = { dataContainer ->
                val viewModel = dataContainer.get<ApplicationUpdateViewModel>()
                viewModel.onDestroy()
            },
            content = { dataContainer ->
                ApplicationUpdateScreen(dataContainer.get())
            },
        )
        router.addChild(screen, router)
    }

    /**
     * Both consent answers hide the prompt, store the choice, then move on to the version check.
     */
    fun confirmTrackAnalytics() {
        askAnalyticsTrack.value = false
        AnalyticsManager.updateAllowTrack(true)

        checkApplicationVersion()
    }

    fun cancelTrackAnalytics() {
        askAnalyticsTrack.value = false
        AnalyticsManager.updateAllowTrack(false)

        checkApplicationVersion()
    }
}
