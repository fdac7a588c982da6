/*
 * Builds the video player screen from a VideoPlayerViewModel and its controller's player. It reads
 * several state flows: player state, trimming state, blank and full-screen flags, and the dialog
 * flags. Clicks become calls on the view model or on the player. Beyond a drag position and
 * whether the speed menu is open, it keeps no playback state of its own. Frames come from the VLC
 * controller's adapter as an ImageBitmap, so another player type shows no picture. Loading starts
 * once per view model, and the dialogs are composed last.
 */
package com.callelia.desktop.ui.screens.video_player

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.AlertDialog
import androidx.compose.material.Checkbox
import androidx.compose.material.DropdownMenu
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.LinearProgressIndicator
import androidx.compose.material.RangeSlider
import androidx.compose.material.Slider
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.callelia.desktop.Colors
import com.callelia.desktop.WindowManager
import com.callelia.desktop.models.share.ShareOption
import com.callelia.desktop.ui.controls.MediumText
import com.callelia.desktop.ui.controls.MonoSpaceText
import com.callelia.desktop.ui.controls.RegularText
import com.callelia.desktop.ui.screens.video_player.vlcj.VlcVideoPlayerController
import com.callelia.desktop.utils.IncidentHighlights

/**
 * The choices in the speed menu; picking one passes it to setPlaybackSpeed.
 */
private val speeds = listOf(0.25, 0.5, 1.0, 1.5, 2.0)

/**
 * Turns milliseconds into mm:ss, with negatives shown as 00:00. For example, 125,400 ms is 125 s,
 * giving "02:05". Minutes are not folded into hours, so 3,725,000 ms gives "62:05".
 */
private fun formatTime(ms: Long): String {
    val seconds = ms.coerceAtLeast(0) / 1000
    return "%02d:%02d".format(seconds / 60, seconds % 60)
}

/** One video with its controls: the frames VLC decodes, the timeline, and the player's actions. */
@Composable
fun VideoPlayerScreen(viewModel: VideoPlayerViewModel) {
    // player is whatever the controller holds. vlc is non-null only for the VLC controller, which
    // supplies the frames and quality suggestions.
    val player = viewModel.controller.player
    val vlc = player as? VlcVideoPlayerController
    val state by player.state.collectAsState()
    val isBlank by viewModel.isPlayerBlank.collectAsState()
    val isFullScreen by WindowManager.isVideoPlayerFullScreen.collectAsState()

    // Keyed on the view model, so load runs once for each view model shown, not on each
    // recomposition.
    LaunchedEffect(viewModel) { viewModel.load(true) }
    // isVideoScreen is set on entry. The cleanup when the screen leaves is the
    // DisposableEffectResult that VideoPlayerDisposable(viewModel) returns.
    DisposableEffect(viewModel) {
        WindowManager.isVideoScreen = true
        VideoPlayerDisposable(viewModel)
    }

    Column(modifier = Modifier.fillMaxSize().background(Color.Black)) {
        // In full screen the top bar is hidden, leaving only the picture and the controls.
        if (!isFullScreen) {
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth().background(Colors.Background).padding(8.dp)) {
                TextButton(onClick = viewModel::onBackClicked) { MediumText(text = "‹ Back", fontSize = 15) }
                MediumText(text = viewModel.video.name, fontSize = 16, modifier = Modifier.padding(horizontal = 12.dp))
                Spacer(modifier = Modifier.weight(1f))
                TextButton(onClick = viewModel::editVideo) { MediumText(text = "Edit", fontSize = 14) }
                TextButton(onClick = { viewModel.shareVideo(ShareOption.YOUTUBE) }) { MediumText(text = "Share to YouTube", fontSize = 14) }
                // The UpRide clip is cut around the incident mark, so only marked videos offer it.
                if (viewModel.video.metadata.incidentMarkTime != null) {
                    TextButton(onClick = player::startTrimmingVideoForUpride) { MediumText(text = "Report to UpRide", fontSize = 14) }
                }
                // The label follows the player's snapshot flag, so it reads "Saving…" for as long
                // as the player reports a snapshot in progress.
                TextButton(onClick = player::takeSnapshot) { MediumText(text = if (state.isSnapshotInProgress) "Saving…" else "Snapshot", fontSize = 14) }
                TextButton(onClick = viewModel::onCopyVideoClicked) { MediumText(text = "Save to export folder", fontSize = 14) }
                TextButton(onClick = viewModel::onDeleteClicked) { MediumText(text = "Delete", fontSize = 14, color = Colors.CalleliaRed) }
            }
        }
        Box(modifier = Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
            // There is no picture while the view model reports a blank player or the adapter has
            // no frame yet. The info overlay can still show.
            val frame = vlc?.adapter?.imageBitmap
            if (!isBlank && frame != null) {
                Image(
                    bitmap = frame,
                    contentDescription = viewModel.video.name,
                    contentScale = ContentScale.Fit,
                    modifier = Modifier.fillMaxSize().rotate(if (vlc.adapter.isRotate) 180f else 0f),
                )
            }
            // Aligned to the top-left corner, over the picture.
            if (state.isVideoInfoShow) VideoInfo(viewModel, Modifier.align(Alignment.TopStart))
        }
        Controls(viewModel)
    }
    PlayerDialogs(viewModel)
}

@Composable
private fun VideoInfo(viewModel: VideoPlayerViewModel, modifier: Modifier) {
    val metadata = viewModel.video.metadata
    // Padding, then background, then padding again: the translucent panel sits 12 dp in from the
    // corner and has 8 dp of space inside.
    Column(modifier = modifier.padding(12.dp).background(Colors.Background.copy(alpha = 0.8f)).padding(8.dp)) {
        // Each row reads "Name: value". A missing frame rate shows "—", and the codecs are joined
        // with " / " with missing ones skipped, for example "h264 / aac".
        listOf(
            "Resolution" to metadata.resolution,
            "Frame rate" to (metadata.formattedFrameRate ?: "—"),
            "Bit rate" to metadata.formattedBitRate,
            "Codecs" to listOfNotNull(metadata.videoCodecName, metadata.audioCodecName).joinToString(" / "),
            "Size" to metadata.formattedFileSize,
            "Duration" to metadata.duration,
        ).forEach { (name, value) -> MonoSpaceText(text = "$name: $value", fontSize = 12, textAlign = TextAlign.Start) }
    }
}

@Composable
private fun Controls(viewModel: VideoPlayerViewModel) {
    val player = viewModel.controller.player
    val state by player.state.collectAsState()
    // Non-null only while the user drags, so the thumb follows the pointer instead of the player's
    // timestamp. onValueChangeFinished clears it, and the slider then follows playback again.
    var scrubPosition by remember { mutableStateOf<Float?>(null) }
    var speedMenu by remember { mutableStateOf(false) }
    // At least 1, so the divisions below never divide by zero before the duration is known.
    val duration = state.duration.coerceAtLeast(1L)

    Column(modifier = Modifier.fillMaxWidth().background(Colors.Background).padding(horizontal = 12.dp, vertical = 6.dp)) {
        UpRideClip(viewModel, duration)
        Box {
            // Each range's ends are divided by duration, so they must be in the same units. For a
            // duration of 120,000, the range 30,000..40,000 starts at 25% of the width and covers
            // about 8.3% of it.
            val highlights = IncidentHighlights.rangesFor(viewModel.video)
            if (highlights.isNotEmpty()) {
                // Composed before the Slider in the same Box, so the marks are drawn under the
                // slider.
                Canvas(modifier = Modifier.fillMaxWidth().height(4.dp).align(Alignment.Center)) {
                    highlights.forEach { range ->
                        drawRect(
                            color = Colors.Yellow,
                            topLeft = androidx.compose.ui.geometry.Offset(size.width * range.first / duration, 0f),
                            size = androidx.compose.ui.geometry.Size(size.width * (range.last - range.first) / duration, size.height),
                        )
                    }
                }
            }
            Slider(
                value = scrubPosition ?: (state.timestamp.toFloat() / duration).coerceIn(0f, 1f),
                onValueChange = {
                    scrubPosition = it
                    viewModel.seekFromScrub((it * duration).toLong())
                },
                onValueChangeFinished = { scrubPosition = null },
            )
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            MonoSpaceText(text = "${formatTime(state.timestamp)} / ${formatTime(state.duration)}", fontSize = 13)
            Spacer(modifier = Modifier.width(12.dp))
            // Moves to the previous or next video through the view model. Enabled state is read
            // when the row composes.
            TextButton(onClick = viewModel::backwardVideo, enabled = viewModel.canGoBack()) { MediumText(text = "Previous", fontSize = 14) }
            // The same rewind call serves both directions, with the sign choosing which way, as
            // the labels show.
            TextButton(onClick = { player.rewind(-10L) }) { MediumText(text = "−10 s", fontSize = 14) }
            // The sign of the nextFrame argument sets the stepping direction, as "|▶" below uses
            // 1.
            TextButton(onClick = { player.nextFrame(-1) }) { MediumText(text = "◀|", fontSize = 14) }
            // One button toggles between play and pause, choosing by isPlaying from the last
            // collected state.
            TextButton(onClick = { if (state.isPlaying) player.pause() else player.play() }) {
                MediumText(text = if (state.isPlaying) "Pause" else "Play", fontSize = 15, color = Colors.CalleliaRed)
            }
            TextButton(onClick = { player.nextFrame(1) }) { MediumText(text = "|▶", fontSize = 14) }
            TextButton(onClick = { player.rewind(10L) }) { MediumText(text = "+10 s", fontSize = 14) }
            TextButton(onClick = viewModel::forwardVideo, enabled = viewModel.canGoForward()) { MediumText(text = "Next", fontSize = 14) }
            Spacer(modifier = Modifier.weight(1f))
            Box {
                // Shows the player's current speed, for example "1.5×", and opens the menu below.
                TextButton(onClick = { speedMenu = true }) { MediumText(text = "${state.playbackSpeed}×", fontSize = 14) }
                DropdownMenu(expanded = speedMenu, onDismissRequest = { speedMenu = false }) {
                    speeds.forEach { speed ->
                        DropdownMenuItem(onClick = {
                            speedMenu = false
                            player.setPlaybackSpeed(speed)
                        }) { RegularText(text = "$speed×", fontSize = 14) }
                    }
                }
            }
            TextButton(onClick = player::toggleSound) { MediumText(text = if (state.isMuted) "Unmute" else "Mute", fontSize = 14) }
            // The Slider's default range is 0 to 1, so the volume is read and set as a fraction.
            Slider(value = state.volume, onValueChange = player::setVolume, modifier = Modifier.width(100.dp))
            TextButton(onClick = player::rotateVideo) { MediumText(text = "Rotate", fontSize = 14) }
            TextButton(onClick = player::toggleVideoInfo) { MediumText(text = "Info", fontSize = 14) }
            // This label follows the player's own full-screen flag, while the top bar hides on
            // WindowManager's flag.
            TextButton(onClick = player::toggleFullScreen) { MediumText(text = if (state.isFullScreen) "Exit full screen" else "Full screen", fontSize = 14) }
        }
    }
}

/** While the player trims for UpRide: the clip's range, to send or give up. */
@OptIn(ExperimentalMaterialApi::class)
@Composable
private fun UpRideClip(viewModel: VideoPlayerViewModel, duration: Long) {
    val player = viewModel.controller.player
    val trimming by player.trimmingState.collectAsState()
    // Draws nothing unless trimming is on, so this row appears only after the report button starts
    // trimming.
    if (!trimming.isTrimmingVideo) return
    Row(verticalAlignment = Alignment.CenterVertically) {
        MonoSpaceText(text = "UpRide clip ${formatTime(trimming.previewTrimmingStart)} – ${formatTime(trimming.previewTrimmingEnd)}", fontSize = 13)
        // Both ends are fractions of the duration. Dragging to 0.25..0.5 with a duration of
        // 120,000 sets 30,000..60,000.
        RangeSlider(
            value = (trimming.previewTrimmingStart.toFloat() / duration)..(trimming.previewTrimmingEnd.toFloat() / duration),
            onValueChange = { range -> player.updatePreviewTrimming((range.start * duration).toLong(), (range.endInclusive * duration).toLong()) },
            modifier = Modifier.weight(1f).padding(horizontal = 12.dp),
        )
        // Sends the range held in the trimming state at the moment of the click, as last set by
        // the slider.
        TextButton(onClick = { viewModel.uploadTrimmedToUpRide(trimming.previewTrimmingStart, trimming.previewTrimmingEnd) }) {
            MediumText(text = "Send clip to UpRide", fontSize = 14, color = Colors.CalleliaRed)
        }
        TextButton(onClick = player::stopTrimmingVideo) { MediumText(text = "Cancel", fontSize = 14) }
    }
}

@Composable
private fun PlayerDialogs(viewModel: VideoPlayerViewModel) {
    val vlc = viewModel.controller.player as? VlcVideoPlayerController
    val isUnsupported by viewModel.isVideoUnsupported.collectAsState()
    val showUnplugged by viewModel.showDeviceUnpluggedDialog.collectAsState()
    val showDeleteConfirm by viewModel.showDeleteConfirm.collectAsState()
    val deleteError by viewModel.deleteErrorMessage.collectAsState()
    val copyFileState by viewModel.copyFileState.collectAsState()
    // Null when the player isn't VLC or no suggestion is pending; the choppy-playback dialog then
    // stays hidden.
    val suggestion = vlc?.qualitySuggestion?.collectAsState()?.value
    val upRideExport by viewModel.upRideExportState.collectAsState()

    // Dismissing this dialog counts as declining the codec install.
    if (isUnsupported) {
        AlertDialog(
            onDismissRequest = viewModel::onCancelDownloadCodec,
            title = { MediumText(text = "This video can't be played", fontSize = 16) },
            text = { RegularText(text = "It needs the HEVC (H.265) codec. Install it now?", fontSize = 14, textAlign = TextAlign.Start) },
            confirmButton = { TextButton(onClick = viewModel::onConfirmDownloadCodec) { MediumText(text = "Install codec", fontSize = 14) } },
            dismissButton = { TextButton(onClick = viewModel::onCancelDownloadCodec) { MediumText(text = "Cancel", fontSize = 14) } },
        )
    }
    // OK and a dismissal both go to the same handler.
    if (showUnplugged) {
        AlertDialog(
            onDismissRequest = viewModel::onDismissDeviceUnpluggedDialog,
            title = { MediumText(text = "The video is gone", fontSize = 16) },
            text = { RegularText(text = "The camera was unplugged or the file was removed.", fontSize = 14, textAlign = TextAlign.Start) },
            confirmButton = { TextButton(onClick = viewModel::onDismissDeviceUnpluggedDialog) { MediumText(text = "OK", fontSize = 14) } },
        )
    }
    // Confirmation goes to onConfirmDelete; cancelling or dismissing goes to onCancelDelete.
    if (showDeleteConfirm) {
        AlertDialog(
            onDismissRequest = viewModel::onCancelDelete,
            title = { MediumText(text = "Delete ${viewModel.video.name}?", fontSize = 16) },
            text = { RegularText(text = "The file is deleted from the folder.", fontSize = 14, textAlign = TextAlign.Start) },
            confirmButton = { TextButton(onClick = viewModel::onConfirmDelete) { MediumText(text = "Delete", fontSize = 14, color = Colors.CalleliaRed) } },
            dismissButton = { TextButton(onClick = viewModel::onCancelDelete) { MediumText(text = "Cancel", fontSize = 14) } },
        )
    }
    // A non-null message is itself the signal to show the error dialog.
    deleteError?.let { message ->
        AlertDialog(
            onDismissRequest = viewModel::onDismissDeleteError,
            title = { MediumText(text = "Could not delete", fontSize = 16) },
            text = { RegularText(text = message, fontSize = 14, textAlign = TextAlign.Start) },
            confirmButton = { TextButton(onClick = viewModel::onDismissDeleteError) { MediumText(text = "OK", fontSize = 14) } },
        )
    }
    val copy = copyFileState.state
    if (copy.isCopying || copy.isFinished) {
        // Covers both copying and a finished result. The empty onDismissRequest means only its
        // buttons close it. copy.progress is a percent, divided by 100 for the indicator, so 40
        // fills 0.4 of it.
        AlertDialog(
            onDismissRequest = {},
            title = { MediumText(text = if (copy.isCopying) "Saving to the export folder" else if (copy.isSuccess) "Saved" else "Could not save", fontSize = 16) },
            text = { if (copy.isCopying) LinearProgressIndicator(progress = copy.progress / 100f, modifier = Modifier.fillMaxWidth()) },
            confirmButton = {
                if (copy.isCopying) {
                    // While copying, Cancel is the only action.
                    TextButton(onClick = viewModel::onCancelVideoCopy) { MediumText(text = "Cancel", fontSize = 14) }
                } else {
                    Row {
                        // "Show in folder" appears only after a successful copy.
                        if (copy.isSuccess) TextButton(onClick = viewModel::onOpenCopiedVideo) { MediumText(text = "Show in folder", fontSize = 14) }
                        // Close is offered after both success and failure.
                        TextButton(onClick = viewModel::onCloseCopiedVideo) { MediumText(text = "Close", fontSize = 14) }
                    }
                }
            },
        )
    }
    // The empty onDismissRequest leaves Cancel as the only way to close this dialog.
    if (upRideExport.showDialog) {
        AlertDialog(
            onDismissRequest = {},
            title = { MediumText(text = upRideExport.title, fontSize = 16) },
            text = {
                Column {
                    // progress is converted with toFloat and used as given, so it must already be
                    // a 0..1 fraction, unlike the copy percent.
                    LinearProgressIndicator(progress = upRideExport.progress.toFloat(), modifier = Modifier.fillMaxWidth())
                    // Error messages show in red and other messages in white.
                    RegularText(text = upRideExport.message, fontSize = 14, color = if (upRideExport.isError) Colors.CalleliaRed else Color.White)
                }
            },
            confirmButton = { TextButton(onClick = viewModel::cancelUpRideExport) { MediumText(text = "Cancel", fontSize = 14) } },
        )
    }
    // Shown while the VLC controller holds a quality suggestion.
    if (vlc != null && suggestion != null) {
        // Local to this dialog. The same choice is passed to accept, to dismiss and to an outside
        // dismissal alike.
        var dontShowAgain by remember { mutableStateOf(false) }
        AlertDialog(
            onDismissRequest = { vlc.dismissQualitySuggestion(dontShowAgain) },
            title = { MediumText(text = "Playback is choppy", fontSize = 16) },
            text = {
                Column {
                    RegularText(text = "Switch the preview to ${suggestion.title}? Exports keep full quality.", fontSize = 14, textAlign = TextAlign.Start)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Only updates the local choice; nothing is sent until the dialog is
                        // answered.
                        Checkbox(checked = dontShowAgain, onCheckedChange = { dontShowAgain = it })
                        RegularText(text = "Don't ask again", fontSize = 13)
                    }
                }
            },
            confirmButton = { TextButton(onClick = { vlc.acceptQualitySuggestion(dontShowAgain) }) { MediumText(text = "Switch", fontSize = 14) } },
            dismissButton = { TextButton(onClick = { vlc.dismissQualitySuggestion(dontShowAgain) }) { MediumText(text = "Keep", fontSize = 14) } },
        )
    }
}
