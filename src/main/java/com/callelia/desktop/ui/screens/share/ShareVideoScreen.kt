/*
 * Builds the share page for one video from ShareVideoViewModel, using shareOption to choose
 * between the YouTube upload form and the UpRide incident form. Both forms write each edit
 * straight back into the view model's fields and send through its upload calls. The status flow
 * then drives UploadStatus below the form. ShareDialogs draws the confirm-cancel and
 * expired-session questions over the page whenever their flows are true.
 */
package com.callelia.desktop.ui.screens.share

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.material.DropdownMenu
import androidx.compose.material.LinearProgressIndicator
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.TextButton
import androidx.compose.material.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.callelia.desktop.Colors
import com.callelia.desktop.generated.resources.Res
import com.callelia.desktop.generated.resources.ic_check_small
import com.callelia.desktop.models.share.ShareOption
import com.callelia.desktop.models.up_ride.UpRideIncidentType
import com.callelia.desktop.ui.controls.DropDownRowItem
import com.callelia.desktop.ui.controls.MediumText
import com.callelia.desktop.ui.controls.QuestionDialog
import com.callelia.desktop.ui.controls.RegularText
import com.callelia.desktop.ui.screens.share.map_picker.MapPicker

/**
 * The share screen: the YouTube form (title, description, privacy) or the UpRide incident form
 * (type, title, e-mail, date, time, description, device and the place from the map picker), the
 * upload's progress and how it ended, and the questions the view model asks.
 */
@Composable
fun ShareVideoScreen(viewModel: ShareVideoViewModel) {
    val state by viewModel.state.collectAsState()
    // shareOption is read once per composition and picks the title, the form and the success text.
    val isYouTube = viewModel.shareOption == ShareOption.YOUTUBE

    Box(modifier = Modifier.fillMaxSize().background(Colors.Background)) {
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = viewModel::onBackClicked) { MediumText(text = "‹ Back", fontSize = 15) }
                Spacer(modifier = Modifier.width(16.dp))
                MediumText(text = if (isYouTube) "Share to YouTube" else "Report to UpRide", fontSize = 22)
            }
            RegularText(text = viewModel.video.name, fontSize = 14, color = Colors.TextSecondary)
            if (isYouTube) YouTubeForm(viewModel) else UpRideForm(viewModel)
            UploadStatus(viewModel, state)
        }
    }
    ShareDialogs(viewModel)
}

@Composable
private fun YouTubeForm(viewModel: ShareVideoViewModel) {
    val canUpload by viewModel.canUploadVideo.collectAsState()
    val state by viewModel.state.collectAsState()
    // An edit that would go past maxTitleLength is dropped whole, not cut. A paste that is too
    // long therefore leaves the title as it was. The description works the same way.
    Field("Title", viewModel.title) { if (it.length <= viewModel.maxTitleLength) viewModel.updateTitle(it) }
    Field("Description", viewModel.description, singleLine = false) {
        if (it.length <= viewModel.maxDescriptionLength) viewModel.description = it
    }
    // Privacy options are already strings, so the identity function is passed as their title.
    Choice("Privacy", viewModel.privacy, viewModel.privacyOptions, { it }) { viewModel.privacy = it }
    // After a success, the same button reads "Open on YouTube" but still calls onUpload. It is
    // disabled only while no upload is allowed or one is running.
    ActionButton(
        text = if (state.status == ShareVideoStatus.SUCCESS) "Open on YouTube" else "Upload",
        enabled = canUpload && state.status != ShareVideoStatus.IN_PROGRESS,
        onClick = viewModel::onUpload,
    )
}

@Composable
private fun UpRideForm(viewModel: ShareVideoViewModel) {
    val state by viewModel.state.collectAsState()
    Choice("Type", viewModel.incidentType, UpRideIncidentType.entries, { it.title }) { viewModel.incidentType = it }
    // Unlike the YouTube form, the UpRide title and description have no length check here.
    Field("Title", viewModel.title) { viewModel.updateTitle(it) }
    Field("E-mail", viewModel.email) { viewModel.email = it }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Date and time are free text. The labels only show the expected patterns, and nothing
        // here checks the input against them.
        Field("Date (yyyy-MM-dd)", viewModel.incidentDate, Modifier.width(200.dp)) { viewModel.incidentDate = it }
        Field("Time (HH:mm)", viewModel.incidentTime, Modifier.width(160.dp)) { viewModel.incidentTime = it }
    }
    Field("Description", viewModel.description, singleLine = false) { viewModel.description = it }
    Field("Device", viewModel.device) { viewModel.device = it }
    // With a location, the line shows the address and both coordinates to five decimals, so 12.3
    // becomes 12.30000. With no location, the empty string falls through to "pick one on the map".
    // format uses the default locale, so the decimal separator may be a comma.
    RegularText(
        text = "Place: " + viewModel.location?.let { (lat, lng) -> "${viewModel.locationAddress} (%.5f, %.5f)".format(lat, lng) }.orEmpty()
            .ifEmpty { "pick one on the map" },
        fontSize = 14,
        textAlign = TextAlign.Start,
    )
    // The map picker shows only while the view model holds one.
    viewModel.mapPicker?.let { MapPicker(it) }
    ActionButton(
        text = "Send to UpRide",
        enabled = viewModel.canUploadToUpRide() && state.status != ShareVideoStatus.IN_PROGRESS && state.status != ShareVideoStatus.SUCCESS,
        onClick = viewModel::onUploadToUpRide,
    )
}

/** The upload's progress with its cancel, or how it ended. */
@Composable
private fun UploadStatus(viewModel: ShareVideoViewModel, state: ShareVideoState) {
    // NONE draws nothing, so the form stands alone until an upload begins.
    when (state.status) {
        ShareVideoStatus.PREPARE -> RegularText(text = "Preparing the upload…", fontSize = 14)
        ShareVideoStatus.IN_PROGRESS -> Row(verticalAlignment = Alignment.CenterVertically) {
            // progress is a percentage, so a value of 45 fills 0.45 of the bar.
            LinearProgressIndicator(progress = state.progress / 100f, color = Colors.CalleliaRed, modifier = Modifier.width(300.dp))
            // Cancel calls the same handler as Back.
            TextButton(onClick = viewModel::onBackClicked) { MediumText(text = "Cancel", fontSize = 14) }
            // Byte counts are shown in whole kB through integer division. For example, 1,572,864
            // of 3,145,728 bytes reads "1536 of 3072 kB".
            RegularText(text = "${state.progress}% (${state.uploadedBytes / 1024} of ${state.totalBytes / 1024} kB)", fontSize = 14)
        }
        ShareVideoStatus.SUCCESS -> RegularText(
            text = if (viewModel.shareOption == ShareOption.YOUTUBE) "Uploaded: ${state.videoLink}" else "Sent to UpRide",
            fontSize = 14,
        )
        // A null error leaves just "Upload failed: ".
        ShareVideoStatus.FAILED -> RegularText(text = "Upload failed: ${state.error.orEmpty()}", fontSize = 14, color = Colors.CalleliaRed, textAlign = TextAlign.Start)
        ShareVideoStatus.NONE -> Unit
    }
}

@Composable
private fun ShareDialogs(viewModel: ShareVideoViewModel) {
    val askCancelUpload by viewModel.askCancelUpload.collectAsState()
    val sessionExpired by viewModel.sessionExpiredAlert.collectAsState()
    // The two questions come from separate flows and can show together.
    if (askCancelUpload) {
        QuestionDialog(
            "Cancel the upload?", "The video is still being sent.",
            "Cancel upload", viewModel::confirmCancelUpload, "Go on", viewModel::dismissCancelUpload,
        )
    }
    if (sessionExpired) {
        QuestionDialog(
            "YouTube session expired", "Sign in again to upload the video.",
            "Sign in", viewModel::onConfirmRestoreSession, "Cancel", viewModel::onCancelRestoreSession,
        )
    }
}

/** The form's upload button: red while it can be pressed, grey while the form can't be sent. */
@Composable
private fun ActionButton(text: String, enabled: Boolean, onClick: () -> Unit) {
    TextButton(onClick = onClick, enabled = enabled) {
        MediumText(text = text, fontSize = 15, color = if (enabled) Colors.CalleliaRed else Colors.TextSecondary)
    }
}

@Composable
private fun Field(label: String, value: String, modifier: Modifier = Modifier.fillMaxWidth(), singleLine: Boolean = true, onChange: (String) -> Unit) {
    // Every field is controlled: the text shown is the value passed in. An onChange that ignores
    // an edit, as the title limit does, therefore keeps the old text.
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        singleLine = singleLine,
        label = { RegularText(text = label, fontSize = 13, color = Colors.TextSecondary) },
        colors = TextFieldDefaults.outlinedTextFieldColors(textColor = Color.White),
        modifier = modifier,
    )
}

/** A row naming [label] and the [selected] option; a click opens the menu of [options]. */
@Composable
private fun <T> Choice(label: String, selected: T, options: List<T>, title: (T) -> String, onSelect: (T) -> Unit) {
    // expanded is remembered per Choice call, so each row opens and closes its own menu.
    var expanded by remember { mutableStateOf(false) }
    Row(verticalAlignment = Alignment.CenterVertically) {
        RegularText(text = label, fontSize = 14, modifier = Modifier.width(120.dp), textAlign = TextAlign.Start)
        Box {
            RegularText(text = title(selected), fontSize = 14, color = Colors.TextSecondary, modifier = Modifier.clickable { expanded = true }.padding(8.dp))
            DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
                options.forEach { option ->
                    DropDownRowItem(name = title(option), res = null, resIcon = Res.drawable.ic_check_small, showSelectedIcon = option == selected) {
                        // The menu is closed before onSelect, so the choice is reported with the
                        // menu already shut.
                        expanded = false
                        onSelect(option)
                    }
                }
            }
        }
    }
}
