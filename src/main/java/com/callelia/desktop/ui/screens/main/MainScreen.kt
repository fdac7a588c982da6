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

    Row(modifier = Modifier.fillMaxSize()) {
        Column(modifier = Modifier.width(200.dp).fillMaxHeight().background(Colors.Surface).padding(vertical = 16.dp)) {
            menuEntries.forEach { (screen, title) ->
                MenuEntry(title, selected = screen == currentScreen) { viewModel.onMenuClicked(screen) }
            }
            Spacer(modifier = Modifier.weight(1f))
            if (isDevMode) {
                RegularText(text = "Developer mode", fontSize = 12, color = Colors.Yellow, modifier = Modifier.padding(16.dp))
            }
            MenuEntry("Settings", selected = false) { viewModel.onMenuClicked(Screen.SETTINGS) }
        }
        Box(modifier = Modifier.weight(1f).fillMaxHeight()) {
            ComponentsContainer(containerRouter)
        }
    }

    if (isAppUpdateSuccess) {
        AlertDialog(
            onDismissRequest = viewModel::closeSuccessUpdateAppDialog,
            text = { RegularText(text = "CalleliaPlus has been updated.", fontSize = 14) },
            confirmButton = { TextButton(onClick = viewModel::closeSuccessUpdateAppDialog) { MediumText(text = "OK", fontSize = 14) } },
        )
    }
}

@Composable
private fun MenuEntry(title: String, selected: Boolean, onClick: () -> Unit) {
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
