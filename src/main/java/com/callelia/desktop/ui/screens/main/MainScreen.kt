/*
 * Builds the main window from MainScreenViewModel's flows: a fixed 200 dp menu column on the left,
 * and the router's container beside it, which draws the chosen tab. A menu click goes to
 * onMenuClicked, and the currentScreen flow comes back to mark which entry is selected. Three
 * dialogs sit over the layout. Each one shows while its flow asks for it and is closed through the
 * view model: the update notice, the list of unreadable cache files, and the macOS
 * move-to-Applications flow from moveAppMac.
 */
package com.callelia.desktop.ui.screens.main

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.AlertDialog
import androidx.compose.material.LinearProgressIndicator
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.alphicc.brick.ComponentsContainer
import com.callelia.desktop.Colors
import com.callelia.desktop.ui.controls.MediumText
import com.callelia.desktop.ui.controls.RegularText
import com.callelia.desktop.ui.screens.Screen
import com.callelia.desktop.utils.mac.MoveAppState

/**
 * Pairs each tab with its menu label, and the list order is the menu's top-to-bottom order.
 * Settings is left out of this list because it is drawn on its own at the bottom.
 */
private val menuEntries = listOf(
    Screen.DEVICES to "Devices",
    Screen.CREATE_VIDEO to "Create Video",
    Screen.SAVED_VIDEOS to "Saved Videos",
)

/** The main menu on the left, and the screen of the chosen tab beside it. */
@Composable
fun MainScreen(viewModel: MainScreenViewModel) {
    val currentScreen by viewModel.currentScreen.collectAsState()
    val containerRouter by viewModel.containerRouter.collectAsState()
    val isDevMode by viewModel.isDevMode.collectAsState()
    val isAppUpdateSuccess by viewModel.isAppUpdateSuccess.collectAsState()
    val corruptedFiles by viewModel.corruptedFiles.collectAsState()
    val moveAppState by viewModel.moveAppMac.moveAppState.collectAsState()

    Row(modifier = Modifier.fillMaxSize()) {
        Column(modifier = Modifier.width(200.dp).fillMaxHeight().background(Colors.Surface).padding(vertical = 16.dp)) {
            menuEntries.forEach { (screen, title) ->
                MenuEntry(title, selected = screen == currentScreen) { viewModel.onMenuClicked(screen) }
            }
            // The weighted spacer takes all the free height, which pushes the developer label and
            // the Settings entry to the bottom of the column.
            Spacer(modifier = Modifier.weight(1f))
            if (isDevMode) {
                RegularText(text = "Developer mode", fontSize = 12, color = Colors.Yellow, modifier = Modifier.padding(16.dp))
            }
            // Settings is never drawn as selected, even while it is open.
            MenuEntry("Settings", selected = false) { viewModel.onMenuClicked(Screen.SETTINGS) }
        }
        Box(modifier = Modifier.weight(1f).fillMaxHeight()) {
            // The right-hand area shows whatever component containerRouter currently holds, so its
            // content follows that flow rather than currentScreen.
            ComponentsContainer(containerRouter)
        }
    }

    // The dialogs are composed after the Row and do not depend on each other, so more than one can
    // be open at the same time.
    if (isAppUpdateSuccess) {
        AlertDialog(
            onDismissRequest = viewModel::closeSuccessUpdateAppDialog,
            text = { RegularText(text = "CalleliaPlus has been updated.", fontSize = 14) },
            confirmButton = { TextButton(onClick = viewModel::closeSuccessUpdateAppDialog) { MediumText(text = "OK", fontSize = 14) } },
        )
    }

    // Any non-empty list shows the dialog, with one file per line. For example, two entries give
    // the intro line followed by two lines. Dismissing it calls dismissCorruptedCacheDialog.
    if (corruptedFiles.isNotEmpty()) {
        AlertDialog(
            onDismissRequest = viewModel::dismissCorruptedCacheDialog,
            title = { MediumText(text = "Damaged cache files", fontSize = 16) },
            text = {
                RegularText(
                    text = "These saved files could not be read, so their data was not used:\n" + corruptedFiles.joinToString("\n"),
                    fontSize = 14,
                    textAlign = TextAlign.Start,
                )
            },
            confirmButton = { TextButton(onClick = viewModel::dismissCorruptedCacheDialog) { MediumText(text = "OK", fontSize = 14) } },
        )
    }

    // MoveAppDialog decides from moveAppState whether any move dialog shows at all.
    MoveAppDialog(moveAppState, viewModel)
}

/** The macOS offer to move the app from its disk image to /Applications, then how the copy went. */
@Composable
private fun MoveAppDialog(state: MoveAppState, viewModel: MainScreenViewModel) {
    // Only the first matching branch shows. An error message wins over a finished copy, and a
    // finished copy wins over the offer. When none of them holds, nothing is drawn.
    when {
        state.moveApplicationError.isNotEmpty() -> AlertDialog(
            onDismissRequest = viewModel::closeMoveAppDialog,
            title = { MediumText(text = "CalleliaPlus could not be moved", fontSize = 16) },
            text = { RegularText(text = state.moveApplicationError, fontSize = 14, textAlign = TextAlign.Start) },
            confirmButton = { TextButton(onClick = viewModel::closeMoveAppDialog) { MediumText(text = "OK", fontSize = 14) } },
        )
        state.isApplicationCopied -> AlertDialog(
            onDismissRequest = viewModel::closeMoveAppDialog,
            title = { MediumText(text = "CalleliaPlus is in Applications", fontSize = 16) },
            text = { RegularText(text = "Eject the disk image and start CalleliaPlus from the Applications folder.", fontSize = 14, textAlign = TextAlign.Start) },
            confirmButton = { TextButton(onClick = viewModel::closeMoveAppDialog) { MediumText(text = "OK", fontSize = 14) } },
        )
        // While the copy runs, both buttons are disabled and a progress bar shows under the text,
        // so Move cannot be pressed a second time.
        state.isRunningFromDMG -> AlertDialog(
            onDismissRequest = viewModel::closeMoveAppDialog,
            title = { MediumText(text = "Move CalleliaPlus to Applications?", fontSize = 16) },
            text = {
                Column {
                    RegularText(
                        text = "CalleliaPlus is running from its disk image. Move it to the Applications folder to keep it there.",
                        fontSize = 14,
                        textAlign = TextAlign.Start,
                    )
                    if (state.isApplicationCopying) {
                        LinearProgressIndicator(color = Colors.CalleliaRed, modifier = Modifier.fillMaxWidth().padding(top = 12.dp))
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = viewModel::confirmMoveApplication, enabled = !state.isApplicationCopying) {
                    MediumText(text = "Move", fontSize = 14)
                }
            },
            dismissButton = {
                TextButton(onClick = viewModel::closeMoveAppDialog, enabled = !state.isApplicationCopying) {
                    MediumText(text = "Not now", fontSize = 14)
                }
            },
        )
    }
}

@Composable
private fun MenuEntry(title: String, selected: Boolean, onClick: () -> Unit) {
    // Modifier order matters here. The background and the click area are applied before the
    // padding, so the whole padded 20 by 12 dp strip is highlighted and clickable, not just the
    // text.
    MediumText(
        text = title,
        fontSize = 15,
        textAlign = TextAlign.Start,
        color = if (selected) Colors.CalleliaRed else Colors.TextSecondary,
        modifier = Modifier
            .fillMaxWidth()
            .background(if (selected) Colors.Selected else Colors.Surface)
            .clickable(onClick = onClick)
            .padding(horizontal = 20.dp, vertical = 12.dp),
    )
}
