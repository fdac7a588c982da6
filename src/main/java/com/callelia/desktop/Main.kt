/*
 * Shows the native splash, arms the start-up watchdog, puts the splash screen on the root router
 * and then starts the Compose window.
 */
package com.callelia.desktop

import androidx.compose.ui.window.application
import com.alphicc.brick.TreeRouter
import com.callelia.desktop.ui.screens.Screens

/** The app-wide root router: the splash, then the main screen, with Settings and other screens pushed on top. */
val router = TreeRouter()

fun main() {
    NativeSplash.show()
    BootstrapWatchdog.start()
    router.addComponent(Screens.splashScreen, router)
    application {
        MainApplicationContent()
    }
}
