/*
 * Shows a running video export step by step and the actions open once it ends. The exporter is
 * read from the view model's flow and then its operation state, so the step list follows whichever
 * exporter the view model holds. Each step row shows "Done", its failure message or a progress
 * bar. The header and the button row both follow two flags derived from all steps.
 */
package com.callelia.desktop.ui.screens.create_video

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.LinearProgressIndicator
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.callelia.desktop.Colors
import com.callelia.desktop.models.share.ShareOption
import com.callelia.desktop.ui.controls.MediumText
import com.callelia.desktop.ui.controls.RegularText
import com.callelia.desktop.ui.screens.create_video.view_models.CreateVideoViewModel
import com.callelia.desktop.utils.compose.FFMpegOperationResult

/**
 * The export's steps as they run: each one's title, its progress and how it ended. While it runs
 * the export can be cancelled; once the video is made it can be watched, or shared to YouTube or
 * UpRide.
 */
@Composable
fun ExportProgressScreen(viewModel: CreateVideoViewModel) {
    val exporter by viewModel.ffMpegVideoExporter.collectAsState()
    val state by exporter.exportOperationState.collectAsState()
    val failed = state.steps.any { it.result == FFMpegOperationResult.FAILURE }
    // An export counts as finished once any step failed or every step succeeded; an empty step
    // list is not finished, so Cancel stays up before steps appear. For example, [SUCCESS,
    // running] is still running, while [SUCCESS, FAILURE] is both failed and finished.
    val finished = failed || (state.steps.isNotEmpty() && state.steps.all { it.result == FFMpegOperationResult.SUCCESS })

    Column(
        Modifier.fillMaxSize().background(Colors.Background).padding(32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Failure is checked before finished, because a failed export is also finished.
        MediumText(text = if (failed) "Export failed" else if (finished) "Video exported" else "Exporting video", fontSize = 20)
        state.steps.forEach { step ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                RegularText(text = step.action, fontSize = 14, textAlign = TextAlign.Start, modifier = Modifier.width(260.dp))
                // Any result other than SUCCESS or FAILURE counts as still running and gets a bar.
                when (step.result) {
                    FFMpegOperationResult.SUCCESS -> RegularText(text = "Done", fontSize = 14, color = Colors.TextSecondary)
                    // A failed step without its own message falls back to the plain "Failed".
                    FFMpegOperationResult.FAILURE -> RegularText(text = step.failedMessage ?: "Failed", fontSize = 14, color = Colors.CalleliaRed)
                    else -> LinearProgressIndicator(
                        progress = step.progress.progress.toFloat().coerceIn(0f, 1f),
                        color = Colors.CalleliaRed,
                        modifier = Modifier.width(200.dp),
                    )
                }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // Cancel is offered only while running; afterwards watching and sharing appear only
            // when nothing failed, and the way back to the editor always.
            if (!finished) {
                TextButton(onClick = viewModel::cancelExport) { MediumText(text = "Cancel", fontSize = 14) }
            } else {
                if (!failed) {
                    TextButton(onClick = viewModel::watchResultVideo) { MediumText(text = "Watch video", fontSize = 14) }
                    TextButton(onClick = { viewModel.shareResultVideo(ShareOption.YOUTUBE) }) { MediumText(text = "Share to YouTube", fontSize = 14) }
                    TextButton(onClick = { viewModel.shareResultVideo(ShareOption.UP_RIDE) }) { MediumText(text = "Report to UpRide", fontSize = 14) }
                }
                TextButton(onClick = viewModel::onBackClicked) { MediumText(text = "Back to editor", fontSize = 14) }
            }
        }
    }
}
