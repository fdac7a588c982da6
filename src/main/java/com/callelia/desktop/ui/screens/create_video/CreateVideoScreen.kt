/*
 * Lays out the video editor in Compose over a CreateVideoViewModel. It holds a menu row whose
 * selected option opens a side panel, the clip list, the preview or the advanced-sync view, and
 * every dialog the editor can raise. Each composable collects the view model's state flows and
 * sends user actions straight back as view model calls. Local state is limited to text being
 * typed, the trim error and a redraw counter. File choosers are Swing dialogs opened from
 * LaunchedEffects keyed on view-model flags. Such a flag must therefore turn false again before
 * setting it to true can reopen its dialog.
 */
package com.callelia.desktop.ui.screens.create_video

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.AlertDialog
import androidx.compose.material.Checkbox
import androidx.compose.material.LinearProgressIndicator
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Slider
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.callelia.desktop.Colors
import com.callelia.desktop.managers.DataBaseManager
import com.callelia.desktop.managers.SettingsManager
import com.callelia.desktop.models.settings.ActivityDataSource
import com.callelia.desktop.ui.screens.create_video.view_models.ActivityDataSourceStateOption
import com.callelia.desktop.models.settings.ECameraModel
import com.callelia.desktop.models.settings.ExportFrameRate
import com.callelia.desktop.models.settings.ExportQuality
import com.callelia.desktop.models.settings.MapStyle
import com.callelia.desktop.models.settings.MapZoom
import com.callelia.desktop.models.settings.MetricsDashboard
import com.callelia.desktop.models.settings.TramlineWidth
import com.callelia.desktop.models.settings.UnitsSystem
import com.callelia.desktop.ui.controls.ConfirmDialog
import com.callelia.desktop.ui.controls.MediumText
import com.callelia.desktop.ui.controls.RegularText
import com.callelia.desktop.ui.screens.create_video.overlay.ActivityOverlay
import com.callelia.desktop.ui.screens.create_video.view_models.CreateVideoViewModel
import com.callelia.desktop.ui.screens.create_video.view_models.CreateVideoViewModel.MenuOption
import com.callelia.desktop.ui.screens.footage.ActivityRow
import com.callelia.desktop.ui.screens.video_player.vlcj.VlcVideoPlayerController
import com.callelia.desktop.utils.extensions.milliSecondsToUIV2
import java.io.File
import java.time.LocalDate
import javax.swing.JFileChooser
import javax.swing.filechooser.FileNameExtensionFilter
import kotlinx.serialization.builtins.serializer
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource

/**
 * The editor: the menu (import, overlays, export settings, export), the clips in their order with
 * their own controls, the preview of the merged clips with the activity drawn over it, and the
 * trim.
 */
@Composable
fun CreateVideoScreen(viewModel: CreateVideoViewModel) {
    val videos by viewModel.videos.collectAsState()
    val selectedOption by viewModel.selectedMenuOption.collectAsState()
    val exporter by viewModel.ffMpegVideoExporter.collectAsState()
    val advancedSync by viewModel.advancedSync.collectAsState()

    Column(Modifier.fillMaxSize().background(Colors.Background)) {
        Row(Modifier.fillMaxWidth().padding(8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The options come from a flow, so the row can change while the screen is open.
            // Clicking the selected option again passes null, which closes its panel.
            viewModel.menuOptions.collectAsState().value.forEach { option ->
                TextButton(
                    onClick = { viewModel.onMenuOptionClicked(if (option == selectedOption) null else option) },
                    modifier = Modifier.background(if (option == selectedOption) Colors.Selected else Colors.Surface),
                ) {
                    // option.resource pairs the label's string resource (first) with the icon
                    // (second).
                    Image(painterResource(option.resource.second), null, Modifier.size(18.dp))
                    MediumText(textResId = option.resource.first, fontSize = 14, modifier = Modifier.padding(start = 6.dp))
                }
            }
        }
        // A merge's state stays running once started; its progress tells when ffmpeg is done.
        if (exporter.mergeOperationState.isRunning && exporter.mergeOperationState.progress.isRunning) {
            // The progress value is clamped to the 0 to 1 range the indicator expects.
            LinearProgressIndicator(exporter.mergeOperationState.progress.progress.toFloat().coerceIn(0f, 1f), Modifier.fillMaxWidth(), color = Colors.CalleliaRed)
        }
        Row(Modifier.weight(1f)) {
            ClipList(viewModel, Modifier.width(260.dp).fillMaxHeight())
            Column(Modifier.weight(1f).fillMaxHeight()) {
                // Advanced sync takes over the centre column while it is on. Otherwise an empty
                // clip list shows only an import button, and the preview with its controls appears
                // once there is at least one clip.
                if (advancedSync) AdvancedSync(viewModel) else if (videos.isEmpty()) {
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        TextButton(onClick = viewModel::openChooseVideoFile) { MediumText(text = "Import videos to start", fontSize = 16) }
                    }
                } else {
                    Preview(viewModel, Modifier.weight(1f).fillMaxWidth())
                    PreviewControls(viewModel)
                }
            }
            // The side panel follows the chosen menu option; any other option, or none, adds no
            // panel.
            when (selectedOption) {
                MenuOption.METRICS_OVERLAY -> MetricsPanel(viewModel)
                MenuOption.TRAMLINE_OVERLAY -> TramlinePanel(viewModel)
                MenuOption.EXPORT_SETTINGS -> ExportSettingsPanel(viewModel)
                else -> Unit
            }
        }
    }
    // The dialogs are composed outside the Column, so they do not depend on which panel or view is
    // shown.
    EditorDialogs(viewModel)
}

@Composable
private fun ClipList(viewModel: CreateVideoViewModel, modifier: Modifier) {
    val videos by viewModel.videos.collectAsState()
    Column(modifier.background(Colors.Surface).padding(8.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Up and Down rebuild the list with one clip moved one place and hand the whole new order
        // to onVideosReordered. For example, in [A, B, C], Up on C (index 2) removes it and
        // inserts it at 1, giving [A, C, B].
        videos.forEachIndexed { index, video ->
            Column(Modifier.fillMaxWidth().background(Colors.Background).padding(6.dp)) {
                RegularText(text = video.name, fontSize = 13, textAlign = TextAlign.Start, maxLines = 1)
                RegularText(text = milliSecondsToUIV2(video.metadata.durationInMillis), fontSize = 12, color = Colors.TextSecondary, textAlign = TextAlign.Start)
                Row {
                    // enabled keeps Up off the first row and Down off the last, so add never gets
                    // an index outside the list.
                    TextButton(onClick = { viewModel.onVideosReordered(videos.toMutableList().apply { add(index - 1, removeAt(index)) }) }, enabled = index > 0) { MediumText(text = "Up", fontSize = 12) }
                    TextButton(onClick = { viewModel.onVideosReordered(videos.toMutableList().apply { add(index + 1, removeAt(index)) }) }, enabled = index < videos.size - 1) { MediumText(text = "Down", fontSize = 12) }
                    TextButton(onClick = { viewModel.onVideoDeleteClicked(video) }) { MediumText(text = "Remove", fontSize = 12, color = Colors.CalleliaRed) }
                }
            }
        }
    }
}

@Composable
private fun Preview(viewModel: CreateVideoViewModel, modifier: Modifier) {
    // The frame image comes only from the VLC player. With any other player vlc is null and no
    // picture is drawn, though the overlay still is.
    val vlc = viewModel.controller.player as? VlcVideoPlayerController
    val second by viewModel.currentVideoTimeStamp.collectAsState()
    val overlaySettings by viewModel.overlaySettings.collectAsState()
    val playerImage by viewModel.playerImage.collectAsState()
    val unsupported by viewModel.isVideoUnsupported.collectAsState()
    Box(modifier.background(androidx.compose.ui.graphics.Color.Black), contentAlignment = Alignment.Center) {
        val frame = vlc?.adapter?.imageBitmap
        // A set playerImage hides the live frame.
        if (frame != null && playerImage == null) {
            Image(frame, null, Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
        }
        if (unsupported) RegularText(text = "This video can't be played here", fontSize = 14, color = Colors.Yellow)
        if (viewModel.activityViewModel.hasActivities()) {
            // Drawn only when activities are loaded, at the second the view model reports and with
            // the current overlay settings.
            ActivityOverlay(second, overlaySettings, viewModel.activityViewModel, viewModel.mapViewModel, null, 0.5f, Modifier.fillMaxSize())
        }
    }
}

@Composable
private fun PreviewControls(viewModel: CreateVideoViewModel) {
    val player = viewModel.controller.player
    val state by player.state.collectAsState()
    val trimming by player.trimmingState.collectAsState()
    // The duration is kept at least 1 ms so the position fraction never divides by zero before a
    // clip is loaded.
    val duration = state.duration.coerceAtLeast(1L)
    var trimError by remember { mutableStateOf<String?>(null) }
    Column(Modifier.fillMaxWidth().background(Colors.Surface).padding(8.dp)) {
        // The slider works in fractions. With a duration of 60000 ms, dragging to 0.25 seeks to
        // 15000 ms.
        Slider((state.timestamp.toFloat() / duration).coerceIn(0f, 1f), { player.seekTo((it * duration).toLong()) })
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The right-hand time is the total of all clips from the view model, not the player's
            // duration.
            RegularText(text = "${milliSecondsToUIV2(state.timestamp)} / ${milliSecondsToUIV2(viewModel.totalVideosDuration())}", fontSize = 13)
            TextButton(onClick = { if (state.isPlaying) player.pause() else player.play() }) {
                MediumText(text = if (state.isPlaying) "Pause" else "Play", fontSize = 14, color = Colors.CalleliaRed)
            }
            if (!trimming.isTrimmingVideo) {
                TextButton(onClick = player::startTrimmingVideo) { MediumText(text = "Trim", fontSize = 14) }
                // A trimmingEnd of 0 is read as no trim, so the summary line appears only after a
                // trim has been applied.
                if (state.trimmingEnd != 0L) RegularText(text = "Trimmed to ${milliSecondsToUIV2(state.trimmingStart)} – ${milliSecondsToUIV2(state.trimmingEnd)}", fontSize = 13, color = Colors.TextSecondary)
            }
        }
        if (trimming.isTrimmingVideo) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each value is sent as soon as it parses. An exception from the view model
                // becomes the message under the fields, and a value it accepts clears the message
                // to null.
                TrimField("Start (s)", trimming.previewTrimmingStart) { value ->
                    trimError = runCatching { viewModel.updateStartTrimmingVideo(value) }.exceptionOrNull()?.message
                }
                TrimField("End (s)", trimming.previewTrimmingEnd) { value ->
                    trimError = runCatching { viewModel.updateEndTrimmingVideo(value) }.exceptionOrNull()?.message
                }
                TextButton(onClick = viewModel::applyTrimmingVideo) { MediumText(text = "Apply", fontSize = 14) }
                TextButton(onClick = viewModel::cancelTrimmingVideo) { MediumText(text = "Cancel", fontSize = 14) }
            }
            trimError?.let { RegularText(text = it, fontSize = 13, color = Colors.Yellow, textAlign = TextAlign.Start) }
        }
    }
}

/** A trim bound in seconds, handed on as milliseconds when a whole number is entered. */
@Composable
private fun TrimField(label: String, valueMs: Long, onChange: (Long) -> Unit) {
    // The text is reset whenever valueMs changes from outside. It shows whole seconds, so 90500 ms
    // reads 90.
    var text by remember(valueMs) { mutableStateOf((valueMs / 1000).toString()) }
    OutlinedTextField(
        value = text,
        onValueChange = { value ->
            text = value
            value.toLongOrNull()?.let { onChange(it * 1000) }
        },
        label = { RegularText(text = label, fontSize = 12) },
        singleLine = true,
        modifier = Modifier.width(120.dp),
    )
}

@Composable
private fun ToggleRow(title: String, checked: Boolean, onToggle: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The value the checkbox reports is ignored; onToggle must flip the state itself. Only the
        // box reacts to clicks, not the label.
        Checkbox(checked, { onToggle() })
        RegularText(text = title, fontSize = 13, textAlign = TextAlign.Start)
    }
}

/** Options to pick one of, as buttons that wrap; the chosen one is highlighted. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun <T> ChoiceRow(title: String, options: List<T>, selected: T, label: (T) -> String, onSelect: (T) -> Unit) {
    RegularText(text = title, fontSize = 12, color = Colors.TextSecondary, textAlign = TextAlign.Start, modifier = Modifier.padding(top = 6.dp))
    FlowRow {
        options.forEach { option ->
            TextButton(onClick = { onSelect(option) }, modifier = Modifier.background(if (option == selected) Colors.Selected else Colors.Surface)) {
                // Highlighting is by equality with selected, so when selected is null or not among
                // the options, nothing is highlighted.
                MediumText(text = label(option), fontSize = 11, color = if (option == selected) Colors.CalleliaRed else androidx.compose.ui.graphics.Color.White)
            }
        }
    }
}

/** A number in the user's units, handed on when it reads as one. */
@Composable
private fun NumberField(label: String, value: Double, onChange: (Double) -> Unit) {
    // Shown with one decimal, so 42.25 reads 42.3. The text is reset whenever value changes from
    // outside.
    var text by remember(value) { mutableStateOf("%.1f".format(value)) }
    OutlinedTextField(
        value = text,
        onValueChange = { entered ->
            text = entered
            entered.toDoubleOrNull()?.let(onChange)
        },
        label = { RegularText(text = label, fontSize = 12) },
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
    )
}

@Composable
private fun MetricsPanel(viewModel: CreateVideoViewModel) {
    val settings by viewModel.overlaySettings.collectAsState()
    val source by viewModel.activityDataSourceState.collectAsState()
    Column(Modifier.width(300.dp).fillMaxHeight().background(Colors.Surface).padding(8.dp).verticalScroll(rememberScrollState())) {
        MediumText(text = "Activity", fontSize = 14)
        // The sources are shown as checkboxes but act as one choice. Only the current source is
        // checked, and ticking any box calls updateDataSource with that source.
        ActivityDataSource.entries.forEach { option ->
            ToggleRow(option.name, settings.dataSource == option) { viewModel.updateDataSource(option) }
        }
        // The status line is the source state's name in lower case, followed by the activity's
        // name, or the GPX/FIT file name when there is no name, or nothing.
        RegularText(text = "${source.state.name.lowercase()} ${source.info?.name ?: source.info?.gpxFitFileName ?: ""}", fontSize = 12, color = Colors.TextSecondary, textAlign = TextAlign.Start)
        // A Strava ride can be picked by hand only when Strava is the source and its lookup is not
        // loading.
        if (settings.dataSource == ActivityDataSource.STRAVA && source.state != ActivityDataSourceStateOption.LOADING) {
            TextButton(onClick = { viewModel.showStravaActivities(true) }) { MediumText(text = "Pick a Strava ride", fontSize = 13) }
        }
        if (viewModel.activityViewModel.hasActivities()) {
            TextButton(onClick = viewModel::showAdvancedSync) { MediumText(text = "Advanced sync", fontSize = 13) }
            // Passing null as selected leaves every step unhighlighted. Each step is added to the
            // current offset, so an offset of 3 with -5 gives -2.
            ChoiceRow("Nudge the activity (s): ${settings.adjustActivityOffset}", listOf(-5, -1, 1, 5), null, { "%+d".format(it) }) {
                viewModel.updateAdjustActivityOffset(settings.adjustActivityOffset + it!!)
            }
        }
        ToggleRow("Map", settings.showMap, viewModel::showMapToggle)
        ToggleRow("Focus graph", settings.showFocusGraph, viewModel::showGraphToggle)
        ToggleRow("GPS position", settings.showGPSLabels, viewModel::showGpsPositionToggle)
        ToggleRow("Dashboard", settings.showDashboard, viewModel::showDashboardToggle)
        RegularText(text = "Dashboard metrics", fontSize = 12, color = Colors.TextSecondary, textAlign = TextAlign.Start)
        MetricsDashboard.entries.forEach { metric ->
            ToggleRow(metric.title, metric in settings.metricsDashboard) {
                viewModel.updateMetricsDashboard(if (metric in settings.metricsDashboard) settings.metricsDashboard - metric else settings.metricsDashboard + metric)
            }
        }
        // These three setters take the entry's title rather than the entry. The colour rows below
        // pass the hex string itself.
        ChoiceRow("Focus graph metric", MetricsDashboard.entries, settings.focusGraph, { it.title }) { viewModel.updateFocusGraph(it.title) }
        ChoiceRow("Map style", MapStyle.entries, settings.mapStyle, { it.title }) { viewModel.updateMapStyle(it.title) }
        ChoiceRow("Map zoom", MapZoom.entries, settings.mapZoom, { it.title }) { viewModel.updateMapZoom(it.title) }
        ChoiceRow("Ride colour", RIDE_COLOURS, settings.rideColor, { it }, viewModel::changeRideColor)
        ChoiceRow("Path colour", RIDE_COLOURS, settings.pathColor, { it }, viewModel::changePathColor)
    }
}

/** The colours offered for the ride marker and the route. */
private val RIDE_COLOURS = listOf("#FF3010", "#FFD400", "#2F80ED", "#FFFFFF")

@Composable
private fun TramlinePanel(viewModel: CreateVideoViewModel) {
    val settings by viewModel.tramlineSettings.collectAsState()
    val unit by SettingsManager.unitSystem.collectAsState()
    // The unit label follows the app-wide unit setting: cm for metric, in for any other system.
    val length = if (unit == UnitsSystem.METRIC) "cm" else "in"
    Column(Modifier.width(300.dp).fillMaxHeight().background(Colors.Surface).padding(8.dp).verticalScroll(rememberScrollState())) {
        ToggleRow("Show tramline", settings.showTramline, viewModel::showTramlineToggle)
        ToggleRow("Labels", settings.showTramlineLabels, viewModel::showTramlineLabelsToggle)
        ChoiceRow("Camera", ECameraModel.entries, settings.cameraModel, { it.title }, viewModel::updateCameraModel)
        ChoiceRow("Tramline width", TramlineWidth.entries, settings.tramlineWidth, { it.title(unit) }, viewModel::updateTramlineWidth)
        // The stored values are in centimetres and inUnits converts them for display. The setters
        // receive the number as typed, in the user's units.
        NumberField("Handlebar width ($length)", settings.inUnits(settings.handlebarWidthCm, unit), viewModel::updateHandlebarWidth)
        NumberField("Camera height ($length)", settings.inUnits(settings.cameraHeightCm, unit), viewModel::updateCameraHeight)
        NumberField("Centre offset ($length)", settings.inUnits(settings.centerOffsetCm, unit), viewModel::updateCenterOffset)
    }
}

/** The export settings live in [CreateVideoViewModel.exportSettings]; each change is saved at once. */
@Composable
private fun ExportSettingsPanel(viewModel: CreateVideoViewModel) {
    val bumper by viewModel.showCalleliaBumper.collectAsState()
    val settings = viewModel.exportSettings
    // exportSettings is changed in place and is not a Compose state, so a change alone does not
    // redraw. version is bumped after each change to force a redraw.
    var version by remember { mutableStateOf(0) }
    fun change(block: () -> Unit) {
        block()
        // Each change is applied and saved before the counter moves.
        viewModel.saveSettings()
        version++
    }
    Column(Modifier.width(300.dp).fillMaxHeight().background(Colors.Surface).padding(8.dp).verticalScroll(rememberScrollState())) {
        // Reading version here makes the Column's content depend on it, so each bump recomposes
        // the panel and the choices show their new values.
        version
        ChoiceRow("Quality", ExportQuality.entries, settings.exportQuality, { it.resolution }) { change { settings.exportQuality = it } }
        // The label is the entry name without its prefix, so an entry named FPS_60 reads "60".
        ChoiceRow("Frame rate", ExportFrameRate.entries, settings.exportFrameRate, { it.name.removePrefix("FPS_").lowercase() }) { change { settings.exportFrameRate = it } }
        ToggleRow("GPU encoding", settings.gpuProcessing) { change { settings.gpuProcessing = !settings.gpuProcessing } }
        ToggleRow("Mute audio", settings.muteExportAudio) { change { settings.muteExportAudio = !settings.muteExportAudio } }
        // The bumper is its own flow on the view model and is toggled there, so it needs no save
        // or bump here.
        ToggleRow("Bumper at the end", bumper, viewModel::calleliaBumperToggle)
        // Speeds are Doubles, so 1.0 reads "1.0×".
        ChoiceRow("Playback speed", listOf(0.5, 1.0, 2.0, 4.0), settings.playbackSpeed, { "${it}×" }) { change { settings.playbackSpeed = it } }
    }
}

@Composable
private fun AdvancedSync(viewModel: CreateVideoViewModel) {
    // Nothing is drawn until the view model holds a sync view model.
    val sync = viewModel.advancedSyncViewModel ?: return
    val activityOffset by sync.activityOffset.collectAsState()
    val videoOffset by sync.videoOffset.collectAsState()
    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        MediumText(text = "Move the activity or the video until they show the same moment", fontSize = 15)
        Row(verticalAlignment = Alignment.CenterVertically) {
            RegularText(text = "Activity: $activityOffset s", fontSize = 14, modifier = Modifier.width(160.dp))
            // Each button moves by whole seconds, 10 or 1 either way.
            listOf(-10, -1, 1, 10).forEach { step -> TextButton(onClick = { sync.moveActivity(step) }) { MediumText(text = "%+d".format(step), fontSize = 13) } }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            RegularText(text = "Video: $videoOffset s", fontSize = 14, modifier = Modifier.width(160.dp))
            listOf(-10, -1, 1, 10).forEach { step -> TextButton(onClick = { sync.moveVideo(step) }) { MediumText(text = "%+d".format(step), fontSize = 13) } }
        }
        Row {
            // Done hands back both offsets as they stand; Cancel passes nulls.
            TextButton(onClick = { viewModel.closeAdvancedSync(activityOffset, videoOffset) }) { MediumText(text = "Done", fontSize = 14, color = Colors.CalleliaRed) }
            TextButton(onClick = { viewModel.closeAdvancedSync(null, null) }) { MediumText(text = "Cancel", fontSize = 14) }
        }
    }
}

@Composable
private fun Confirm(dialog: ConfirmDialog?, onConfirm: () -> Unit, onDismiss: () -> Unit) {
    // A null dialog draws nothing, so each flow serves as both visibility and content.
    dialog ?: return
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { MediumText(textResId = dialog.titleKey, fontSize = 16) },
        text = { RegularText(textResId = dialog.messageKey, fontSize = 14) },
        confirmButton = { TextButton(onClick = onConfirm) { MediumText(text = dialog.confirmKey?.let { stringResource(it) } ?: "OK", fontSize = 14, color = Colors.CalleliaRed) } },
        dismissButton = { TextButton(onClick = onDismiss) { MediumText(text = "Cancel", fontSize = 14) } },
    )
}

/** Lets the user pick files; null when the dialog is cancelled. */
private fun chooseFiles(save: Boolean, vararg extensions: String): List<File>? {
    // The chooser opens in the folder cached under CHOOSE_VIDEO_DIRECTORY. When nothing is cached,
    // it uses its own default folder.
    val folder = DataBaseManager.loadFromCache(DataBaseManager.CHOOSE_VIDEO_DIRECTORY, String.serializer())
    val chooser = JFileChooser(folder).apply {
        // Saving allows one file, returned as a one-item list; opening allows several.
        isMultiSelectionEnabled = !save
        // The filter's description is the extensions joined, for example "fit, gpx".
        fileFilter = FileNameExtensionFilter(extensions.joinToString(", "), *extensions)
    }
    // Both dialogs block until the user closes them. A null parent centres them on the screen.
    val result = if (save) chooser.showSaveDialog(null) else chooser.showOpenDialog(null)
    if (result != JFileChooser.APPROVE_OPTION) return null
    return if (save) listOf(chooser.selectedFile) else chooser.selectedFiles.toList()
}

@Composable
private fun EditorDialogs(viewModel: CreateVideoViewModel) {
    val chooseFiles by viewModel.isFileChooseDialogVisible.collectAsState()
    val saveFile by viewModel.isFileSaveDialogVisible.collectAsState()
    val fitFile by viewModel.isNeedShowFitFileDialog.collectAsState()
    // Each effect runs when its flag changes and acts only when the flag is true. The chooser call
    // waits for the user before the view model is told.
    LaunchedEffect(chooseFiles) {
        // Both upper- and lower-case extensions are listed. A cancelled chooser becomes an empty
        // list, so onChooseVideoFiles is called either way.
        if (chooseFiles) viewModel.onChooseVideoFiles(chooseFiles(false, "mp4", "mov", "MP4", "MOV").orEmpty().map { it.path })
    }
    LaunchedEffect(saveFile) {
        if (saveFile) {
            // A name typed without an extension gets .mp4 appended, so "ride" becomes "ride.mp4".
            // A name with any other extension is kept as it is.
            val file = chooseFiles(true, "mp4")?.first()?.let { if (it.extension.isEmpty()) File(it.path + ".mp4") else it }
            // On cancel the path is empty and exists is false. exists is true only when the chosen
            // file is already on disk.
            viewModel.onSaveVideoFile(file?.path.orEmpty(), file?.exists() == true)
        }
    }
    LaunchedEffect(fitFile) {
        if (fitFile) {
            // The flag is cleared before the chooser opens, so the next request is a fresh change
            // of the effect's key.
            viewModel.dismissFitFileDialog()
            val file = chooseFiles(false, "fit", "gpx")?.firstOrNull()
            // Only the first picked file is used.
            if (file != null) viewModel.chooseGpxFitFile(file.path) else viewModel.cancelChooseGpxFitFile()
        }
    }
    // Overwrite and export share onCancelExport. Confirming the overwrite starts the export
    // directly, while the export question goes through onConfirmExport.
    Confirm(viewModel.showAskAddVideoAlert.collectAsState().value, viewModel::onReplaceVideo, viewModel::onCancelAddVideo)
    Confirm(viewModel.showAskOverwriteAlert.collectAsState().value, viewModel::startExportVideo, viewModel::onCancelExport)
    Confirm(viewModel.showAskExportAlert.collectAsState().value, viewModel::onConfirmExport, viewModel::onCancelExport)
    // The message is a string resource. Dismissing and Cancel call the same handler.
    viewModel.noActivityFoundDialog.collectAsState().value?.let { message ->
        AlertDialog(
            onDismissRequest = viewModel::onDismissNoActivityFoundDialog,
            text = { RegularText(textResId = message, fontSize = 14) },
            confirmButton = { TextButton(onClick = viewModel::onConfirmNoActivityFoundDialog) { MediumText(text = "Use it anyway", fontSize = 14, color = Colors.CalleliaRed) } },
            dismissButton = { TextButton(onClick = viewModel::onDismissNoActivityFoundDialog) { MediumText(text = "Cancel", fontSize = 14) } },
        )
    }
    // The list dialog is composed only while its flag is set, so its date fields start empty each
    // time it opens.
    if (viewModel.showStravaActivities.collectAsState().value) StravaActivitiesDialog(viewModel)
    viewModel.stravaActivityFoundDialog.collectAsState().value?.let { activity ->
        AlertDialog(
            onDismissRequest = viewModel::onDismissStravaActivityFoundDialog,
            title = { MediumText(text = "Strava ride found", fontSize = 16) },
            text = { RegularText(text = listOfNotNull(activity.summary.name, activity.summary.dateFormatted).joinToString(", "), fontSize = 14) },
            confirmButton = { TextButton(onClick = viewModel::onConfirmStravaActivityFoundDialog) { MediumText(text = "Check the sync", fontSize = 14, color = Colors.CalleliaRed) } },
            dismissButton = { TextButton(onClick = viewModel::onDismissStravaActivityFoundDialog) { MediumText(text = "OK", fontSize = 14) } },
        )
    }
    if (viewModel.stravaSessionExpiredDialog.collectAsState().value) {
        AlertDialog(
            onDismissRequest = viewModel::onCancelStravaReAuth,
            text = { RegularText(text = "Your Strava session has ended. Sign in again?", fontSize = 14) },
            confirmButton = { TextButton(onClick = viewModel::onConfirmStravaReAuth) { MediumText(text = "Sign in", fontSize = 14, color = Colors.CalleliaRed) } },
            dismissButton = { TextButton(onClick = viewModel::onCancelStravaReAuth) { MediumText(text = "Cancel", fontSize = 14) } },
        )
    }
    // The body joins the optional subtitle resource and the message, one per line, skipping nulls.
    viewModel.dialogError.collectAsState().value?.let { error ->
        AlertDialog(
            onDismissRequest = viewModel::onDismissErrorDialog,
            title = { MediumText(textResId = error.text, fontSize = 16) },
            text = { RegularText(text = listOfNotNull(error.subTitle?.let { stringResource(it) }, error.message).joinToString("\n"), fontSize = 14) },
            confirmButton = { TextButton(onClick = viewModel::onDismissErrorDialog) { MediumText(text = "OK", fontSize = 14, color = Colors.CalleliaRed) } },
        )
    }
}

/** The user's Strava rides between two days (the first clip's day onwards at first), to pick one by hand. */
@Composable
private fun StravaActivitiesDialog(viewModel: CreateVideoViewModel) {
    val activities by viewModel.activities.collectAsState()
    val loading by viewModel.isActivitiesLoading.collectAsState()
    val loadingId by viewModel.loadingStravaListActivityId.collectAsState()
    // The date fields are plain text and are parsed only when Show is pressed.
    var from by remember { mutableStateOf("") }
    var to by remember { mutableStateOf("") }
    // Keyed on Unit, this loads the list once each time the dialog enters composition.
    LaunchedEffect(Unit) { viewModel.loadActivitiesList() }
    AlertDialog(
        onDismissRequest = { viewModel.showStravaActivities(false) },
        title = { MediumText(text = "Strava rides", fontSize = 16) },
        text = {
            Column(Modifier.width(420.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.weight(1f)) { DateField("From (yyyy-mm-dd)", from) { from = it } }
                    Box(Modifier.weight(1f)) { DateField("To (yyyy-mm-dd)", to) { to = it } }
                    TextButton(onClick = {
                        viewModel.didSelectActivitiesDates(runCatching { LocalDate.parse(from) }.getOrNull(), runCatching { LocalDate.parse(to) }.getOrNull())
                    }) { MediumText(text = "Show", fontSize = 13) }
                }
                if (loading) LinearProgressIndicator(Modifier.fillMaxWidth())
                Column(Modifier.heightIn(max = 360.dp).verticalScroll(rememberScrollState())) {
                    // Null entries are skipped. A row is flagged as loading when its id matches
                    // loadingStravaListActivityId.
                    activities.filterNotNull().forEach { activity ->
                        ActivityRow(activity, 0, false, loadingId == activity.id) { viewModel.selectManuallyStravaActivity(activity) }
                    }
                    // The empty message waits until loading ends, so it does not show during a
                    // request.
                    if (!loading && activities.isEmpty()) RegularText(text = "No rides in these days.", fontSize = 13, color = Colors.TextSecondary)
                }
            }
        },
        confirmButton = { TextButton(onClick = { viewModel.showStravaActivities(false) }) { MediumText(text = "Close", fontSize = 14) } },
    )
}

@Composable
private fun DateField(label: String, value: String, onChange: (String) -> Unit) {
    // Keeps no state of its own: the caller holds the text and receives every keystroke.
    OutlinedTextField(value = value, onValueChange = onChange, label = { RegularText(text = label, fontSize = 11) }, singleLine = true)
}
