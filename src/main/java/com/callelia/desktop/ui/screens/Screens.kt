package com.callelia.desktop.ui.screens

import com.alphicc.brick.Component
import com.alphicc.brick.TreeRouter
import com.callelia.desktop.ui.screens.main.MainScreen
import com.callelia.desktop.ui.screens.main.MainScreenViewModel
import com.callelia.desktop.ui.screens.settings.SettingsScreen
import com.callelia.desktop.ui.screens.settings.SettingsScreenViewModel
import com.callelia.desktop.ui.screens.splash.SplashScreen
import com.callelia.desktop.ui.screens.splash.SplashScreenViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlin.random.Random

object Screens {
    /**
     * Two requests for the same screen are equal only if requestId matches as well.
     */
    data class OpenTabRequest(
        val screen: Screen,
        val requestId: Long,
    )

    val splashScreen = Component(
        "Splash",
        onCreate = { _, argument ->
            val router = argument.get<TreeRouter>()

            SplashScreenViewModel(router)
        },
        content = { SplashScreen(it.get()) },
    )

    /**
     * Unlike the other screens, this component and splash pass no onDestroy to their view models.
     */
    val mainScreen = Component(
        "Main",
        onCreate = { _, _ ->
            MainScreenViewModel()
        },
        content = { MainScreen(it.get()) },
    )

    val settingsScreen = Component(
        "Settings",
        onCreate = { _, argument ->
            val router = argument.get<TreeRouter>()

            SettingsScreenViewModel(router)
        },
        onDestroy = { it.get<SettingsScreenViewModel>().onDestroy() },
        content = { SettingsScreen(it.get()) },
    )

    private val _openTab = MutableStateFlow<OpenTabRequest?>(null)
    val openTab: StateFlow<OpenTabRequest?> = _openTab

    fun openTab(screen: Screen) {
        // StateFlow drops a value equal to the current one, so the random requestId lets a second
        // request for the same screen still reach collectors.
        _openTab.value = OpenTabRequest(screen, Random.nextLong(0, Long.MAX_VALUE))
    }
}
