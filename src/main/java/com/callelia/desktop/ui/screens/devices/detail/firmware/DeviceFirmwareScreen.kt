/*
 * Draws the firmware update dialog from the view model's progress flow. It shows a title, then the
 * version change and release notes in DSP mode, then one status area and one button row, both
 * chosen by the current DeviceUpdateState. The screen only reads progress and calls the view
 * model's actions (start, cancel, back, finish). Every move between states happens in the view
 * model, and this composable redraws when a new progress value is collected.
 */
package com.callelia.desktop.ui.screens.devices.detail.firmware

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.LinearProgressIndicator
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.callelia.desktop.Colors
import com.callelia.desktop.ui.controls.MediumText
import com.callelia.desktop.ui.controls.RegularText
import com.callelia.desktop.ui.screens.app_update.UpdateStatus
import com.callelia.desktop.utils.FileUtils

/** The firmware update of one camera, pushed over its screen, step by step. */
@Composable
fun DeviceFirmwareScreen(viewModel: DeviceFirmwareViewModel) {
    val progress by viewModel.deviceUpdateProgress.collectAsState()
    val device = viewModel.device

    Box(modifier = Modifier.fillMaxSize().background(Colors.Background), contentAlignment = Alignment.Center) {
        Column(
            modifier = Modifier.width(560.dp).background(Colors.Surface).padding(32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            MediumText(text = "Firmware update · ${device.name}", fontSize = 22)
            if (viewModel.mode == FirmwareUpdateMode.DSP) {
                // The current version is shown as the camera reports it. The target falls back to
                // "unknown" while the manifest has no entry for this camera's type.
                RegularText(
                    text = "Camera firmware ${device.info.dspFwVerOriginal} → ${device.firmwareVersion?.dspFwVer ?: "unknown"}",
                    fontSize = 14,
                    color = Colors.TextSecondary,
                )
                // Notes are listed only in DSP mode. A missing manifest entry or missing notes
                // list draws nothing.
                device.firmwareVersion?.releaseNotes?.forEach { RegularText(text = "• $it", fontSize = 14, color = Colors.TextSecondary) }
            }
            // The download is read once, so the bar and the text below it use the same snapshot.
            val download = progress.download
            when (progress.state) {
                DeviceUpdateState.NONE -> RegularText(text = "Keep the camera plugged in while the firmware is downloaded and copied to it.", fontSize = 14)
                DeviceUpdateState.DOWNLOAD -> {
                    // A null download draws an empty bar rather than an indeterminate one, because
                    // 0f is passed as its progress.
                    LinearProgressIndicator(
                        progress = download?.progress ?: 0f,
                        color = Colors.CalleliaRed,
                        backgroundColor = Colors.Selected,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    // An error message replaces the byte counts. While the sizes are unknown, both
                    // show as formatFileSize of zero.
                    RegularText(
                        text = download?.error?.let { "The download failed: $it" }
                            ?: "Downloading… ${FileUtils.formatFileSize(download?.downloadedBytes ?: 0)} of ${FileUtils.formatFileSize(download?.totalBytes ?: 0)}",
                        fontSize = 14,
                    )
                }
                DeviceUpdateState.UNZIP -> RegularText(text = "Copying the firmware to the camera…", fontSize = 14)
                // The instructions come as a string resource set by the view model. Without one,
                // this state draws no text at all.
                DeviceUpdateState.SHOW_INSTRUCTIONS -> progress.message?.let { RegularText(textResId = it, fontSize = 15) }
                DeviceUpdateState.UPDATE_IN_PROGRESS -> {
                    // No progress value is passed, so the bar stays indeterminate for as long as
                    // this state lasts.
                    LinearProgressIndicator(color = Colors.CalleliaRed, modifier = Modifier.fillMaxWidth())
                    RegularText(text = "The camera is updating. Plug it in again when it has finished.", fontSize = 14)
                }
                DeviceUpdateState.UPDATE_FINISHED -> RegularText(text = "The update has finished.", fontSize = 15)
                // The detail is taken from the status only when that status is UpdateStatus.Error.
                DeviceUpdateState.ERROR -> RegularText(
                    text = "The firmware could not be copied to the camera: ${(progress.status as? UpdateStatus.Error)?.message}",
                    fontSize = 14,
                    color = Colors.CalleliaRed,
                )
            }
            // The buttons follow the same state as the text. Before the update it can be declined
            // or started. While files are downloaded or copied, or after that has failed, it can
            // only be cancelled. After that it can only be finished or closed.
            Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.CenterVertically) {
                when (progress.state) {
                    DeviceUpdateState.NONE -> {
                        TextButton(onClick = viewModel::onBackClicked) { MediumText(text = "Later", fontSize = 14) }
                        Button(onClick = viewModel::startUpdate, colors = ButtonDefaults.buttonColors(backgroundColor = Colors.CalleliaRed)) {
                            MediumText(text = "Update now", fontSize = 14)
                        }
                    }
                    // ERROR shares the Cancel button, so a failed copy is left the same way as one
                    // still in progress. This screen offers no retry.
                    DeviceUpdateState.DOWNLOAD, DeviceUpdateState.UNZIP, DeviceUpdateState.ERROR ->
                        TextButton(onClick = viewModel::cancelUpdate) { MediumText(text = "Cancel", fontSize = 14) }
                    DeviceUpdateState.UPDATE_FINISHED ->
                        Button(onClick = viewModel::finishButtonClick, colors = ButtonDefaults.buttonColors(backgroundColor = Colors.CalleliaRed)) {
                            MediumText(text = "Finish", fontSize = 14)
                        }
                    // Close calls onBackClicked rather than cancelUpdate, because at these steps
                    // the firmware is already on the camera.
                    DeviceUpdateState.SHOW_INSTRUCTIONS, DeviceUpdateState.UPDATE_IN_PROGRESS ->
                        TextButton(onClick = viewModel::onBackClicked) { MediumText(text = "Close", fontSize = 14) }
                }
            }
        }
    }
}
