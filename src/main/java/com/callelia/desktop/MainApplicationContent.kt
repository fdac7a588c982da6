/*
 * Builds the app's single window with the logo icon, a title holding WindowManager.version and the
 * shared WindowManager.windowState, and fills it with MainWindowContent. Closing the window runs
 * shutdown steps before exiting the application.
 */
package com.callelia.desktop

import androidx.compose.runtime.Composable
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.Window
import com.callelia.desktop.generated.resources.Res
import com.callelia.desktop.generated.resources.logo_icon
import com.callelia.desktop.managers.AnalyticsManager
import com.callelia.desktop.utils.RuntimeEnvironment
import org.jetbrains.compose.resources.painterResource

@Composable
fun ApplicationScope.MainApplicationContent() {
    val icon = painterResource(Res.drawable.logo_icon)
    val title = "CalleliaPlus ${WindowManager.version}"
    val windowState = WindowManager.windowState

    // On close, the logger is closed and the window state saved before exitApplication is called;
    // the Sentry log upload is added only when detectEnvironment reports Staging.
    Window(
        onCloseRequest = {
            AppFileLogger.closeGracefully()
            WindowManager.saveWindowState()
            if (RuntimeEnvironment.detectEnvironment() == RuntimeEnvironment.Environment.Staging) {
                AnalyticsManager.sendLogsToSentry("windowClosing")
            }
            exitApplication()
        },
        state = windowState,
        title = title,
        icon = icon
    ) {
        MainWindowContent()
    }
}
