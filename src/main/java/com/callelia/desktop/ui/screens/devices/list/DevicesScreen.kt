/*
 * Renders the Devices tab from two flows. The view model's state gives the camera list, video
 * counts and reading indicator. IncidentsReviewStore gives counts of incidents left to review.
 * Both counts are keyed by the normalized mount root of a camera's path, so each card looks them
 * up with the same DevicePathMatcher.normalizeMount key. Clicking a card hands its Device to the
 * view model, which opens that camera's screen if it has a footage manager for it.
 */
package com.callelia.desktop.ui.screens.devices.list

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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.callelia.desktop.Colors
import com.callelia.desktop.managers.IncidentsReviewStore
import com.callelia.desktop.models.device.Device
import com.callelia.desktop.ui.controls.MediumText
import com.callelia.desktop.ui.controls.RegularText
import com.callelia.desktop.utils.DevicePathMatcher
import com.callelia.desktop.utils.FileUtils

/** The Devices tab: a card for each camera plugged in; a click opens it. */
@Composable
fun DevicesScreen(viewModel: DevicesViewModel) {
    val state by viewModel.state.collectAsState()
    // This is collected separately from the view model's state, but it uses the same keys as
    // videoCounts.
    val incidents by IncidentsReviewStore.deviceCounts.collectAsState()

    Column(modifier = Modifier.fillMaxSize().background(Colors.Background).padding(16.dp)) {
        MediumText(text = "Devices", fontSize = 20)
        // This flag is shared by all cameras, so the bar shows while any camera's footage is being
        // read.
        if (state.isReadingFootage) {
            LinearProgressIndicator(color = Colors.CalleliaRed, modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp))
        }
        // An empty list shows only the hint, centred in the rest of the column.
        if (state.devices.isEmpty()) {
            Box(modifier = Modifier.fillMaxSize()) {
                RegularText(
                    text = "No camera connected. Plug in your camera with its USB cable and switch it on.",
                    fontSize = 15,
                    color = Colors.TextSecondary,
                    modifier = Modifier.align(Alignment.Center),
                )
            }
        } else {
            LazyColumn(verticalArrangement = Arrangement.spacedBy(12.dp), modifier = Modifier.padding(top = 16.dp)) {
                // Using the path as the item key keeps each card tied to its camera when others
                // are plugged in or removed.
                items(state.devices, key = { it.path }) { device ->
                    val key = DevicePathMatcher.normalizeMount(device.path)
                    // A key missing from either map is passed as null, and the card then leaves
                    // out that line.
                    DeviceCard(device, state.videoCounts[key], incidents[key]) { viewModel.openDevice(device) }
                }
            }
        }
    }
}

/**
 * One camera's card shows its name, its type and serial, its storage, and a firmware notice when
 * needed. Its video and incident counts are on the right. The whole row is the click target.
 */
@Composable
private fun DeviceCard(device: Device, videoCount: Int?, incidentsToReview: Int?, onClick: () -> Unit) {
    val fileSystem = device.fileSystem
    Row(
        modifier = Modifier.fillMaxWidth().background(Colors.Surface).clickable(onClick = onClick).padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            MediumText(text = device.name, fontSize = 18, textAlign = TextAlign.Start)
            RegularText(text = "${device.type.title} · Serial ${device.info.serial}", fontSize = 14, color = Colors.TextSecondary, textAlign = TextAlign.Start)
            // usedSpace is labelled as locked files. usedPercent is formatted with one decimal in
            // the default locale, so 12.345 shows as "12.3" in an English locale.
            RegularText(
                text = "${fileSystem.format} · ${FileUtils.formatFileSize(fileSystem.freeSpace)} free of ${FileUtils.formatFileSize(fileSystem.totalSpace)}" +
                    " · locked files ${FileUtils.formatFileSize(fileSystem.usedSpace)} (${"%.1f".format(fileSystem.usedPercent)}%)",
                fontSize = 14,
                color = Colors.TextSecondary,
                textAlign = TextAlign.Start,
            )
            // The notice shows if either firmware is behind. Both flags are set by
            // FirmwareVersionsManager's check on the scanned device.
            if (!device.isLatestDSP || !device.isLatestBLE) {
                RegularText(text = "Firmware update available", fontSize = 14, color = Colors.Yellow, textAlign = TextAlign.Start)
            }
        }
        Spacer(modifier = Modifier.width(16.dp))
        Column(horizontalAlignment = Alignment.End) {
            // A count of 0 is still shown. The view model stores an empty set for each camera as
            // soon as it is added.
            videoCount?.let { RegularText(text = "Videos: $it", fontSize = 14) }
            // Incidents show only when the count is above zero; a null count counts as zero.
            if ((incidentsToReview ?: 0) > 0) {
                MediumText(text = "Incidents to review: $incidentsToReview", fontSize = 14, color = Colors.CalleliaRed)
            }
        }
    }
}
