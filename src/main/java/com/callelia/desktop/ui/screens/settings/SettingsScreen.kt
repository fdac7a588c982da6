/*
 * Lays out the settings page as a scrolling column of labelled rows built on SettingRow, so all
 * titles share one 220 dp column. Values come from two sources. Some are flows from
 * SettingsScreenViewModel and SettingsManager, collected as state. Others are local states seeded
 * once from SettingsManager.settings and changed by the switches and dropdown menus. Account,
 * cache, log and version actions go to the view model, while the firmware panel gets its own
 * FirmwareCheckViewModel, which lives as long as this screen. A snackbar and the clear-cache
 * dialog are drawn over the page while their flows ask for them.
 */
package com.callelia.desktop.ui.screens.settings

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
import androidx.compose.material.LinearProgressIndicator
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Snackbar
import androidx.compose.material.Switch
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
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
import com.callelia.desktop.generated.resources.imperial
import com.callelia.desktop.generated.resources.metric
import com.callelia.desktop.managers.SettingsManager
import com.callelia.desktop.models.settings.UnitsSystem
import com.callelia.desktop.ui.controls.MediumText
import com.callelia.desktop.ui.controls.RegularText
import javax.swing.JFileChooser

/** The app's settings, pushed over the main screen. */
@Composable
fun SettingsScreen(viewModel: SettingsScreenViewModel) {
    val version by viewModel.version.collectAsState()
    val isDevMode by viewModel.isDevMode.collectAsState()
    val stravaUserName by viewModel.stravaUserName.collectAsState()
    val youtubeUserName by viewModel.youtubeUserName.collectAsState()
    val showClearCacheAlert by viewModel.showClearCacheAlert.collectAsState()
    val toastMessage by viewModel.toastMessage.collectAsState()
    // Units and preview quality are kept as State objects, not delegated values, because the
    // dropdown menus are handed the State itself.
    val unitState = SettingsManager.unitSystem.collectAsState()
    val previewQuality = SettingsManager.videoPreviewQuality.collectAsState()
    val exportFolder by SettingsManager.exportFolder.collectAsState()

    // These remember blocks read SettingsManager only on first composition. After that, the page
    // shows these local states, which the dropdown menus are given to change.
    val language = remember { mutableStateOf(SettingsManager.settings.language) }
    val dateFormat = remember { mutableStateOf(SettingsManager.getDateFormatter()) }
    val timeFormat = remember { mutableStateOf(SettingsManager.getTimeFormatter()) }
    var askToDelete by remember { mutableStateOf(SettingsManager.settings.askToDelete) }
    // A null stored setting counts as off.
    var autoPlayBack by remember { mutableStateOf(SettingsManager.settings.autoPlayBack ?: false) }
    var email by remember { mutableStateOf("") }
    // remember keeps one FirmwareCheckViewModel for as long as this screen is composed. The effect
    // keyed on it runs FirmwareCheckDisposable once, and the result it returns is disposed when
    // the screen leaves composition.
    val firmwareCheck = remember { FirmwareCheckViewModel() }
    DisposableEffect(firmwareCheck) { FirmwareCheckDisposable(firmwareCheck) }

    Box(modifier = Modifier.fillMaxSize().background(Colors.Background)) {
        Column(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = viewModel::onBackClicked) { MediumText(text = "‹ Back", fontSize = 15) }
                Spacer(modifier = Modifier.width(16.dp))
                MediumText(text = "Settings", fontSize = 22)
            }

            SectionTitle("General")
            val unitsExpand = remember { mutableStateOf(false) }
            // Units passes no text but a UnitsSystem, which MenuRow turns into the metric or
            // imperial string resource.
            MenuRow("Units", null, unitsExpand, valueRes = unitState.value) {
                UnitSystemDropdownMenu(unitsExpand, unitState, viewModel)
            }
            val languageExpand = remember { mutableStateOf(false) }
            MenuRow("Language", language.value, languageExpand) { LanguageDropdownMenu(languageExpand, language) }
            val dateExpand = remember { mutableStateOf(false) }
            MenuRow("Date format", dateFormat.value.lowercase(), dateExpand) { DateFormatDropdownMenu(dateExpand, dateFormat)() }
            val timeExpand = remember { mutableStateOf(false) }
            MenuRow("Time format", timeFormat.value.lowercase(), timeExpand) { TimeFormatDropdownMenu(timeExpand, timeFormat)() }
            val qualityExpand = remember { mutableStateOf(false) }
            MenuRow("Preview quality", previewQuality.value.title, qualityExpand) { VideoPreviewQualityMenu(qualityExpand, previewQuality) }

            // A blank exportFolder value falls back to the stored exportLocation. A cancelled
            // folder chooser returns null, so nothing is updated.
            SettingRow("Export folder") {
                RegularText(text = exportFolder.ifBlank { SettingsManager.settings.exportLocation }, fontSize = 14, color = Colors.TextSecondary)
                TextButton(onClick = { chooseFolder(SettingsManager.settings.exportLocation)?.let(SettingsManager::updateExportFolder) }) {
                    MediumText(text = "Change", fontSize = 14)
                }
            }
            SettingRow("Ask before deleting") {
                // The switch updates its local state first and then stores the new value.
                Switch(checked = askToDelete, onCheckedChange = {
                    askToDelete = it
                    SettingsManager.updateAskToDelete(it)
                })
            }
            SettingRow("Play videos automatically") {
                // The value passed in by the switch is not used. Instead the stored setting is
                // toggled and read back, so the switch always shows what SettingsManager holds.
                Switch(checked = autoPlayBack, onCheckedChange = {
                    SettingsManager.toggleAutoPlayBack()
                    autoPlayBack = SettingsManager.settings.autoPlayBack ?: false
                })
            }

            SectionTitle("Accounts")
            AccountRow("Strava", stravaUserName, onSignIn = viewModel::launchSignInWithStrava, onSignOut = viewModel::launchSignOutStrava)
            AccountRow("YouTube", youtubeUserName, onSignIn = viewModel::launchSignInWithYoutube, onSignOut = viewModel::launchSignOutYoutube)

            SectionTitle("Firmware")
            FirmwareCheckPanel(firmwareCheck)

            SectionTitle("Support")
            SettingRow("Cache") {
                TextButton(onClick = viewModel::onClearCacheClicked) { MediumText(text = "Clear cache", fontSize = 14) }
            }
            SettingRow("Send logs") {
                OutlinedTextField(value = email, onValueChange = { email = it }, singleLine = true, placeholder = { RegularText(text = "E-mail (optional)", fontSize = 14, color = Colors.TextSecondary) })
                // A blank e-mail is sent as null.
                TextButton(onClick = { viewModel.sendLogsWithEmail(email.ifBlank { null }) }) { MediumText(text = "Send", fontSize = 14) }
            }
            // Clicking the version line calls onVersionClicked. The developer-mode suffix follows
            // the isDevMode flow.
            RegularText(
                text = "Version $version" + if (isDevMode) " · Developer mode" else "",
                fontSize = 13,
                color = Colors.TextSecondary,
                modifier = Modifier.padding(top = 24.dp).clickable(onClick = viewModel::onVersionClicked),
            )
        }

        // The snackbar is drawn after the column inside the same Box, so it lies over the page at
        // the bottom centre until closeSuccessToast clears the message.
        toastMessage?.let { message ->
            Snackbar(
                modifier = Modifier.align(Alignment.BottomCenter).padding(16.dp),
                backgroundColor = Colors.Selected,
                action = { TextButton(onClick = viewModel::closeSuccessToast) { MediumText(text = "OK", fontSize = 14) } },
            ) { RegularText(text = message, fontSize = 14, textAlign = TextAlign.Start) }
        }
    }

    // Both clear actions sit in one Row because AlertDialog has a single confirm slot. Either
    // choice, and Cancel, is handled by the view model.
    if (showClearCacheAlert) {
        AlertDialog(
            onDismissRequest = viewModel::cancelClearCache,
            title = { MediumText(text = "Clear cache", fontSize = 16) },
            text = { RegularText(text = "Remove the temporary files only, or all files including the settings?", fontSize = 14, textAlign = TextAlign.Start) },
            confirmButton = {
                Row {
                    TextButton(onClick = viewModel::clearTempFiles) { MediumText(text = "Temporary files", fontSize = 14) }
                    TextButton(onClick = viewModel::clearAllFiles) { MediumText(text = "All files", fontSize = 14) }
                }
            },
            dismissButton = { TextButton(onClick = viewModel::cancelClearCache) { MediumText(text = "Cancel", fontSize = 14) } },
        )
    }
}

@Composable
private fun SectionTitle(title: String) {
    MediumText(text = title, fontSize = 17, color = Colors.CalleliaRed, modifier = Modifier.padding(top = 24.dp, bottom = 8.dp))
}

@Composable
private fun SettingRow(title: String, content: @Composable () -> Unit) {
    // The content is laid out after the title in the same Row, so a row with two controls, such as
    // Export folder, places them side by side.
    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        RegularText(text = title, fontSize = 15, textAlign = TextAlign.Start, modifier = Modifier.width(220.dp))
        content()
    }
}

/** An account's row: who is signed in ([userName], null when no one) and the button that signs in or out. */
@Composable
private fun AccountRow(title: String, userName: String?, onSignIn: () -> Unit, onSignOut: () -> Unit) {
    SettingRow(title) {
        RegularText(text = userName ?: "Not signed in", fontSize = 14, color = Colors.TextSecondary)
        // A non-null userName both labels the button "Sign out" and wires it to onSignOut. A null
        // userName gives "Sign in".
        TextButton(onClick = if (userName != null) onSignOut else onSignIn) {
            MediumText(text = if (userName != null) "Sign out" else "Sign in", fontSize = 14)
        }
    }
}

/**
 * The latest firmware of each camera type connected before: opening it the first time checks
 * them all, and each row can be checked again.
 */
@Composable
private fun FirmwareCheckPanel(viewModel: FirmwareCheckViewModel) {
    val expanded by viewModel.expanded.collectAsState()
    val loading by viewModel.loading.collectAsState()
    val rows by viewModel.rows.collectAsState()
    val statusMessage by viewModel.statusMessage.collectAsState()

    SettingRow("Firmware Check") {
        TextButton(onClick = viewModel::onToggleExpanded) { MediumText(text = if (expanded) "Hide" else "Show", fontSize = 14) }
    }
    // While the panel is collapsed, nothing below the toggle row is composed. The rows and status
    // flows are still collected but not shown.
    if (!expanded) return
    if (loading) LinearProgressIndicator(color = Colors.CalleliaRed, modifier = Modifier.width(420.dp).padding(vertical = 4.dp))
    statusMessage?.let { RegularText(text = it, fontSize = 14, color = Colors.Yellow, textAlign = TextAlign.Start) }
    // The empty message depends only on rows, so it can show together with the progress bar during
    // a check.
    if (rows.isEmpty()) {
        RegularText(text = "No camera has been connected yet.", fontSize = 14, color = Colors.TextSecondary, textAlign = TextAlign.Start)
    }
    rows.forEach { row ->
        SettingRow(row.type.title) {
            RegularText(
                text = when {
                    row.refreshing -> "Checking…"
                    !row.found -> "Not in the firmware list"
                    else -> "Camera ${row.latestDsp ?: "–"} · Bluetooth LE ${row.latestBle ?: "–"}"
                },
                fontSize = 14,
                color = Colors.TextSecondary,
            )
            // While a row shows as refreshing, its button is disabled, so it cannot start a second
            // check of that row.
            TextButton(onClick = { viewModel.onRefreshRow(row.type) }, enabled = !row.refreshing) { MediumText(text = "Refresh", fontSize = 14) }
        }
    }
}

/** A row whose value opens [menu] when clicked. */
@Composable
private fun MenuRow(title: String, value: String?, expand: MutableState<Boolean>, valueRes: UnitsSystem? = null, menu: @Composable () -> Unit) {
    SettingRow(title) {
        Box {
            // Clicking the value sets expand, which opens the menu. The menu is composed in the
            // same Box, so any dropdown it draws is placed against the value text.
            RegularText(
                text = value,
                textResId = valueRes?.let { if (it == UnitsSystem.METRIC) Res.string.metric else Res.string.imperial },
                fontSize = 14,
                color = Colors.TextSecondary,
                modifier = Modifier.clickable { expand.value = true }.padding(8.dp),
            )
            menu()
        }
    }
}

/** Asks for a folder, starting in [current]; null when cancelled. */
private fun chooseFolder(current: String): String? {
    // The chooser opens in the given folder and only lets folders be picked.
    val chooser = JFileChooser(current).apply { fileSelectionMode = JFileChooser.DIRECTORIES_ONLY }
    // With no parent window, showOpenDialog is modal and blocks the caller until the dialog
    // closes. The picked folder's path is returned only on approval.
    return if (chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) chooser.selectedFile.path else null
}
