/*
 * Draws one camera's detail screen from a DeviceViewModel: a header with back and rename, a
 * two-tab row, and either the camera's footage or a scrolling panel of info, storage, firmware
 * status and settings. Displayed values come from the collected state flow and from
 * viewModel.device. Every user action, whether back, rename, firmware update, setting change,
 * light toggle or reset, goes back to the view model. The screen itself keeps only UI state: the
 * selected tab, whether the rename dialog is open and whether each settings menu is expanded.
 */
package com.callelia.desktop.ui.screens.devices.detail

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.AlertDialog
import androidx.compose.material.Checkbox
import androidx.compose.material.CheckboxDefaults
import androidx.compose.material.DropdownMenu
import androidx.compose.material.LinearProgressIndicator
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Tab
import androidx.compose.material.TabRow
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.callelia.desktop.Colors
import com.callelia.desktop.generated.resources.Res
import com.callelia.desktop.generated.resources.ic_check_small
import com.callelia.desktop.models.device.ConfigKeys
import com.callelia.desktop.ui.controls.DropDownRowItem
import com.callelia.desktop.ui.controls.MediumText
import com.callelia.desktop.ui.controls.RegularText
import com.callelia.desktop.ui.screens.devices.detail.firmware.FirmwareUpdateMode
import com.callelia.desktop.ui.screens.footage.FootageScreen
import com.callelia.desktop.utils.FileUtils

/** One camera: its footage, and on the Camera tab its info, storage, firmware and settings. */
@Composable
fun DeviceScreen(viewModel: DeviceViewModel) {
    // Collecting the state flow recomposes the screen whenever the view model publishes a new
    // DeviceState.
    val state by viewModel.state.collectAsState()
    // Tab 0 is Footage and 1 is Camera, in the order the titles are listed below; remember keeps
    // the choice across recompositions.
    var tab by remember { mutableStateOf(0) }
    var renaming by remember { mutableStateOf(false) }

    Column(modifier = Modifier.fillMaxSize().background(Colors.Background)) {
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(8.dp)) {
            TextButton(onClick = viewModel::onBackClicked) { MediumText(text = "‹ Devices", fontSize = 15) }
            Spacer(modifier = Modifier.width(8.dp))
            MediumText(text = state.name, fontSize = 20)
            TextButton(onClick = { renaming = true }) { MediumText(text = "Rename", fontSize = 14) }
        }
        TabRow(selectedTabIndex = tab, backgroundColor = Colors.Surface, contentColor = Colors.CalleliaRed) {
            listOf("Footage", "Camera").forEachIndexed { index, title ->
                Tab(selected = tab == index, onClick = { tab = index }, text = { MediumText(text = title, fontSize = 14) })
            }
        }
        if (tab == 0) {
            FootageScreen(viewModel.footageViewModel, state.name)
        } else {
            CameraDetails(viewModel, state)
        }
    }

    // Confirming closes the dialog and then renames; RenameDialog already trims the name and only
    // enables confirm for a non-blank one.
    if (renaming) RenameDialog(state.name, { renaming = false }) { name ->
        renaming = false
        viewModel.renameDevice(name)
    }
}

@Composable
private fun CameraDetails(viewModel: DeviceViewModel, state: DeviceState) {
    // Info and storage are read from viewModel.device, while firmware and settings come from the
    // collected state.
    val device = viewModel.device
    val fileSystem = device.fileSystem
    Column(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp)) {
        SectionTitle("Info")
        InfoRow("Model", device.type.title)
        InfoRow("Serial number", device.info.serial)
        InfoRow("Camera firmware", device.info.dspFwVerOriginal)
        InfoRow("Bluetooth LE firmware", device.info.bleFwVerOriginal)
        InfoRow("Bluetooth firmware", device.info.btfwVersion)

        SectionTitle("Storage")
        InfoRow("File system", fileSystem.format)
        InfoRow("Capacity", FileUtils.formatFileSize(fileSystem.totalSpace))
        InfoRow("Free", FileUtils.formatFileSize(fileSystem.freeSpace))
        InfoRow("Locked files", "${FileUtils.formatFileSize(fileSystem.usedSpace)} (${"%.1f".format(fileSystem.usedPercent)}%)")
        // The bar shows the used share as 1 minus free over total: 64 GB with 16 GB free fills
        // 0.75. A zero total shows an empty bar instead of dividing by zero.
        LinearProgressIndicator(
            progress = if (fileSystem.totalSpace > 0) 1f - fileSystem.freeSpace.toFloat() / fileSystem.totalSpace else 0f,
            color = Colors.CalleliaRed,
            backgroundColor = Colors.Selected,
            modifier = Modifier.width(420.dp).padding(vertical = 8.dp),
        )

        SectionTitle("Firmware")
        // Null until the firmware manifest is known; both rows then read "Not checked yet" and
        // offer no action.
        val latest = state.latestFirmware
        // The camera row opens the update flow in DSP mode, while the Bluetooth LE row below opens
        // BLE_INFO with a "How to update" label.
        FirmwareRow("Camera firmware", latest != null, state.isLatestDSP, latest?.dspFwVer, "Update") {
            viewModel.openFirmwareUpdate(FirmwareUpdateMode.DSP)
        }
        FirmwareRow("Bluetooth LE firmware", latest != null, state.isLatestBLE, latest?.bleFwVer, "How to update") {
            viewModel.openFirmwareUpdate(FirmwareUpdateMode.BLE_INFO)
        }

        if (state.settings.isNotEmpty()) {
            SectionTitle("Settings")
            state.settings.forEach { setting ->
                val value = state.config[setting.key.name]
                // The light value holds one character per option, and '1' at an index checks that
                // option: "10" checks only the first. Options past the string's end show
                // unchecked.
                if (setting.key == ConfigKeys.LIGHT) {
                    InfoRow(setting.title, null)
                    setting.options.forEachIndexed { index, option ->
                        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(start = 220.dp)) {
                            Checkbox(
                                checked = value?.getOrNull(index) == '1',
                                onCheckedChange = { viewModel.toggleLight(index) },
                                colors = CheckboxDefaults.colors(checkedColor = Colors.CalleliaRed),
                            )
                            RegularText(text = option, fontSize = 14)
                        }
                    }
                } else {
                    // Other settings store the chosen option's index as text; a value that is not
                    // an integer shows "Not set", and a pick writes the index back as a string.
                    OptionRow(setting, value?.toIntOrNull()) { viewModel.changeSetting(setting.key, it.toString()) }
                }
            }
            // Reset appears only with the settings section, so a camera that reports no settings
            // has no reset button.
            TextButton(onClick = viewModel::resetSettings, modifier = Modifier.padding(top = 8.dp)) {
                MediumText(text = "Reset to defaults", fontSize = 14)
            }
        }
    }
}

@Composable
private fun SectionTitle(title: String) {
    MediumText(text = title, fontSize = 17, color = Colors.CalleliaRed, modifier = Modifier.padding(top = 16.dp, bottom = 8.dp))
}

@Composable
private fun InfoRow(title: String, value: String?, content: @Composable () -> Unit = {}) {
    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        // Titles sit in a fixed 220 dp column, which is why the light checkboxes are indented by
        // the same 220 dp so they line up with the values.
        RegularText(text = title, fontSize = 15, textAlign = TextAlign.Start, modifier = Modifier.width(220.dp))
        // A null value draws nothing, leaving the row to the title and the content slot.
        value?.let { RegularText(text = it, fontSize = 14, color = Colors.TextSecondary, textAlign = TextAlign.Start) }
        content()
    }
}

/** Up to date, or the version on offer with [action]; [checked] once the manifest has the camera's type. */
@Composable
private fun FirmwareRow(title: String, checked: Boolean, isLatest: Boolean, latestVersion: String?, action: String, onAction: () -> Unit) {
    InfoRow(
        title,
        when {
            !checked -> "Not checked yet"
            latestVersion == null -> "No version listed"
            isLatest -> "Up to date ($latestVersion)"
            else -> "Version $latestVersion available"
        },
    ) {
        // The action button appears only in that last case, when a newer version is listed.
        if (latestVersion != null && !isLatest) {
            TextButton(onClick = onAction) { MediumText(text = action, fontSize = 14, color = Colors.Yellow) }
        }
    }
}

/** A setting whose value is the index of one of its options, picked from a menu. */
@Composable
private fun OptionRow(setting: DeviceSetting, selected: Int?, onSelected: (Int) -> Unit) {
    var expanded by remember { mutableStateOf(false) }
    InfoRow(setting.title, null) {
        Box {
            // No value, or an index outside the options, shows "Not set"; tapping the text opens
            // the menu.
            RegularText(
                text = selected?.let { setting.options.getOrNull(it) } ?: "Not set",
                fontSize = 14,
                color = Colors.TextSecondary,
                modifier = Modifier.clickable { expanded = true }.padding(8.dp),
            )
            DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
                setting.options.forEachIndexed { index, option ->
                    DropDownRowItem(name = option, res = null, resIcon = Res.drawable.ic_check_small, showSelectedIcon = index == selected) {
                        expanded = false
                        onSelected(index)
                    }
                }
            }
        }
    }
}

@Composable
private fun RenameDialog(current: String, onDismiss: () -> Unit, onRename: (String) -> Unit) {
    // Starts from the current name; remember keeps the typed text across recompositions while the
    // dialog is shown.
    var name by remember { mutableStateOf(current) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { MediumText(text = "Rename the camera", fontSize = 16) },
        text = { OutlinedTextField(value = name, onValueChange = { name = it }, singleLine = true) },
        confirmButton = { TextButton(onClick = { onRename(name.trim()) }, enabled = name.isNotBlank()) { MediumText(text = "Rename", fontSize = 14) } },
        dismissButton = { TextButton(onClick = onDismiss) { MediumText(text = "Cancel", fontSize = 14) } },
    )
}
