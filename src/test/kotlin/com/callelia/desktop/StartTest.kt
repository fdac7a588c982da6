/*
 * Drives the app's global router through start-up and navigation, and the window manager through
 * saving its state. The first test follows the splash into the main screen, switches its tabs,
 * then opens and closes Settings, reading the stack's component keys after each step. The second
 * sets a size and position and reads them back from the user preferences.
 */
package com.callelia.desktop

import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.WindowPosition
import com.callelia.desktop.ui.screens.Screen
import com.callelia.desktop.ui.screens.Screens
import com.callelia.desktop.ui.screens.main.MainScreenViewModel
import com.callelia.desktop.ui.screens.settings.SettingsScreenViewModel
import com.callelia.desktop.ui.screens.splash.SplashScreenViewModel
import java.util.prefs.Preferences
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotSame

class StartTest {
    /**
     * The keys of the router's stack from bottom to top, so a pushed screen shows up as a new last
     * key.
     */
    private fun keys() = router.stack.value.map { it.component.key }

    @Test
    fun `the splash hands over to the main screen, whose tabs switch and Settings opens and goes back`() {
        router.addComponent(Screens.splashScreen, router)
        assertEquals(listOf("Splash"), keys())
        (router.stack.value.single().viewModel as SplashScreenViewModel).openMainScreen()
        assertEquals(listOf("Main"), keys())

        val main = router.stack.value.single().viewModel as MainScreenViewModel
        assertEquals(Screen.DEVICES, main.currentScreen.value)
        val devicesRouter = main.containerRouter.value
        main.onMenuClicked(Screen.SAVED_VIDEOS)
        assertEquals(Screen.SAVED_VIDEOS, main.currentScreen.value)
        // A tab change builds a new container router, not a new stack entry.
        assertNotSame(devicesRouter, main.containerRouter.value)

        // Settings is pushed over Main and leaves the selected tab as it was.
        main.onMenuClicked(Screen.SETTINGS)
        assertEquals(listOf("Main", "Settings"), keys())
        assertEquals(Screen.SAVED_VIDEOS, main.currentScreen.value)
        (router.stack.value.last().viewModel as SettingsScreenViewModel).onBackClicked()
        assertEquals(listOf("Main"), keys())
    }

    @Test
    fun `closing the window keeps its floating size and place for the next start`() {
        WindowManager.windowState.size = DpSize(1100.dp, 700.dp)
        WindowManager.windowState.position = WindowPosition(40.dp, 30.dp)
        WindowManager.saveWindowState()

        val prefs = Preferences.userRoot().node("CalleliaPlusWindowPrefs")
        // A default of -1 makes a key that was never written fail the comparison instead of
        // passing as zero.
        assertEquals(listOf(1100, 700, 40, 30), listOf("width", "height", "x", "y").map { prefs.getInt(it, -1) })
        assertEquals("Floating", prefs.get("placement", null))
    }
}
