/*
 * Draws the update prompt from the view model's state flow: a title and version line, a progress
 * bar while the installer downloads, a platform note once installing starts, an error line, and
 * two buttons. What shows depends only on download and status. A null download means nothing has
 * started. A download with no status means it is running. InProgress means the installer was
 * handed to the system, and Error means the download failed. The buttons call declineUpdate and
 * startUpdate and nothing else.
 */
package com.callelia.desktop.ui.screens.app_update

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
import com.callelia.desktop.utils.FileUtils
import com.callelia.desktop.utils.extensions.isMacOs
import com.callelia.desktop.utils.extensions.isWindows

/** Pushed over the main screen when a newer version is announced. */
@Composable
fun ApplicationUpdateScreen(viewModel: ApplicationUpdateViewModel) {
    val state by viewModel.state.collectAsState()
    val download = state.download
    val status = state.status
    // A set download with a null status is the only running case. Once the download ends, status
    // becomes InProgress or Error and the bar goes away, even though download stays set.
    val isDownloading = download != null && status == null

    Box(modifier = Modifier.fillMaxSize().background(Colors.Background), contentAlignment = Alignment.Center) {
        Column(
            modifier = Modifier.width(520.dp).background(Colors.Surface).padding(32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            MediumText(text = "A new version of CalleliaPlus is available", fontSize = 22)
            // fileSize comes from the version info, so the size shown is the announced one rather
            // than what is on disk.
            RegularText(
                text = "Version ${viewModel.appVersionInfo.version} is ready to download " +
                    "(${FileUtils.formatFileSize(viewModel.appVersionInfo.fileSize)}). You have version ${viewModel.currentVersion}.",
                fontSize = 14,
                color = Colors.TextSecondary,
            )
            // Repeating the null check alongside isDownloading lets download be smart-cast to
            // non-null inside the block.
            if (download != null && isDownloading) {
                LinearProgressIndicator(
                    progress = download.progress,
                    color = Colors.CalleliaRed,
                    backgroundColor = Colors.Selected,
                    modifier = Modifier.fillMaxWidth(),
                )
                RegularText(
                    text = "Downloading… ${(download.progress * 100).toInt()}% " +
                        "(${FileUtils.formatFileSize(download.downloadedBytes)} of ${FileUtils.formatFileSize(download.totalBytes)})",
                    fontSize = 14,
                )
            }
            if (status is UpdateStatus.InProgress) {
                RegularText(
                    text = when {
                        // On Windows the view model's updater closes the app, and on macOS the
                        // package opens in the system installer. Elsewhere nothing is installed,
                        // so only the path of the downloaded file is shown.
                        isWindows() -> "Installing the update: CalleliaPlus closes now and starts again when it is done."
                        isMacOs() -> "The installer is open: follow its steps, then start CalleliaPlus again."
                        else -> "The update has been downloaded to ${FileUtils.appUpdateFile.path}."
                    },
                    fontSize = 14,
                )
            }
            if (status is UpdateStatus.Error) {
                RegularText(
                    text = "The update could not be downloaded: ${status.message}",
                    fontSize = 14,
                    color = Colors.CalleliaRed,
                )
            }
            Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.CenterVertically) {
                // The left button always calls declineUpdate, which only leaves the screen through
                // the router. Only its label follows the state: Close once installing, Cancel
                // while downloading, and Later before a download or after an error.
                TextButton(onClick = viewModel::declineUpdate) {
                    MediumText(
                        text = when {
                            status is UpdateStatus.InProgress -> "Close"
                            isDownloading -> "Cancel"
                            else -> "Later"
                        },
                        fontSize = 14,
                    )
                }
                // Update now shows before any download and again after an error, so a failed
                // download can be retried. startUpdate replaces the whole state with a fresh
                // download.
                if (download == null || status is UpdateStatus.Error) {
                    Button(
                        onClick = viewModel::startUpdate,
                        colors = ButtonDefaults.buttonColors(backgroundColor = Colors.CalleliaRed),
                    ) {
                        MediumText(text = "Update now", fontSize = 14)
                    }
                }
            }
        }
    }
}
