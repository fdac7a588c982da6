/*
 * Draws one folder's videos or photos with Compose. Every value it shows comes from a
 * FootageViewModel's state flows, and user actions go back to the view model as method calls.
 * FootageScreen stacks a header of menus and buttons, an optional selection bar and a progress
 * bar. Below them comes the Strava calendar, an empty message or the item list, with the bulk-save
 * snackbar layered over that area. FootageItems builds one item renderer that the grid and list
 * layouts share, and it reports which video paths are on screen so the view model can prioritise
 * them. Each dialog shows while its backing flow holds a non-null value and closes when the view
 * model clears it.
 */
package com.callelia.desktop.ui.screens.footage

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
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.AlertDialog
import androidx.compose.material.LinearProgressIndicator
import androidx.compose.material.Slider
import androidx.compose.material.Snackbar
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.callelia.desktop.Colors
import com.callelia.desktop.managers.SettingsManager
import com.callelia.desktop.ui.controls.MediumText
import com.callelia.desktop.ui.controls.RegularText

/** The videos or photos of a folder (a device's DCIM or the export folder), with their actions. */
@Composable
fun FootageScreen(viewModel: FootageViewModel, title: String) {
    // Each collectAsState recomposes the screen when its flow emits. The view model owns and
    // changes all of these values; the screen only reads them.
    val state by viewModel.footageState.collectAsState()
    val isSelectionMode by viewModel.isSelectionMode.collectAsState()
    val selectedPaths by viewModel.selectedFilePaths.collectAsState()
    val lastOpenedPath by viewModel.lastOpenedVideoPath.collectAsState()
    val incidentsForReview by viewModel.incidentsForReview.collectAsState()
    val reviewingIncidents by viewModel.reviewingIncidents.collectAsState()

    Column(modifier = Modifier.fillMaxSize().padding(16.dp)) {
        Header(viewModel, title, state, incidentsForReview, reviewingIncidents, isSelectionMode)
        // The selection bar appears only in selection mode. The count it shows is the size of the
        // selected path set.
        if (isSelectionMode) SelectionBar(viewModel, selectedPaths.size, state.mediaType)
        // A sync progress takes precedence over plain loading. With sync progress the bar is
        // determinate, so 3 of 12 tasks fills a quarter. Otherwise an indeterminate bar runs while
        // isLoading is true.
        val progress = state.syncProgress
        when {
            progress != null -> LinearProgressIndicator(
                progress = progress.completedTasks.toFloat() / progress.totalTasks,
                modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
            )
            state.isLoading -> LinearProgressIndicator(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp))
        }
        Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
            // Emptiness is judged only on the list of the current media type. An empty photo list
            // shows the empty text in photo mode even when videos exist.
            val empty = if (state.mediaType == FootageMediaType.VIDEO) state.videos.isEmpty() else state.photos.isEmpty()
            // The calendar replaces the list whatever the list's emptiness or loading state.
            if (state.viewMode == FootageViewMode.STRAVA_CALENDAR) {
                StravaCalendarView(viewModel, state.stravaCalendar)
            } else if (empty && !state.isLoading) {
                // The empty text waits for loading to end, so a scan in progress shows the bar
                // rather than this message.
                RegularText(text = "Nothing here yet", fontSize = 15, color = Colors.TextSecondary, modifier = Modifier.align(Alignment.Center))
            } else {
                // Passing null instead of the selection tells FootageItems that clicks open items
                // rather than toggle them.
                FootageItems(viewModel, state, if (isSelectionMode) selectedPaths else null, lastOpenedPath)
            }
            // Placed after the content inside the same Box, so the snackbar draws on top of the
            // list.
            BulkSavedSnackbar(viewModel)
        }
    }
    // Dialogs sit outside the Column and take no layout space in it.
    FootageDialogs(viewModel)
}

/**
 * Top row: a weighted spacer pushes the title left and the menus and actions right. Which buttons
 * appear depends on the view mode, the media type and selection mode.
 */
@Composable
private fun Header(
    viewModel: FootageViewModel,
    title: String,
    state: FootageState,
    incidentsForReview: Int,
    reviewingIncidents: Boolean,
    isSelectionMode: Boolean,
) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        MediumText(text = title, fontSize = 20)
        Spacer(modifier = Modifier.weight(1f))
        // Each menu receives its button's expand state, which it reads to show itself.
        MenuButton(state.mediaType.title) { MediaTypeMenu(state.mediaType, viewModel::onMediaTypeSelected, it) }
        MenuButton("Sort") { SortOptionMenu(state.sortOption, { type, order -> viewModel.setSortOption(type, order) }, it) }
        // A dot after "Filter" signals that only locked files are shown.
        MenuButton(if (state.filterOption.showOnlyLockedFiles) "Filter ·" else "Filter") {
            FilterOptionMenu(viewModel.footageType, state.mediaType, state.filterOption, viewModel::setFilterOption, it)
        }
        MenuButton("View") {
            ViewModeMenu(
                state.viewMode,
                viewModel.footageType,
                state.mediaType,
                viewModel::onViewModeSelected,
                !SettingsManager.isFeatureSeen(SettingsManager.FeatureFlagKeys.STRAVA_CALENDAR),
                it,
            )
        }
        // The grid size slider shows only in grid mode. The range 2 to 10 with 7 steps gives nine
        // stops, 2, 3, … 10. Each move is turned into an Int, which the view model clamps and
        // saves.
        if (state.viewMode == FootageViewMode.GRID) {
            Slider(
                value = state.gridSize.toFloat(),
                onValueChange = { viewModel.onGridSizeChanged(it.toInt()) },
                valueRange = 2f..10f,
                steps = 7,
                modifier = Modifier.width(120.dp),
            )
        }
        // Incident review buttons apply only to videos.
        if (state.mediaType == FootageMediaType.VIDEO) {
            TextButton(onClick = viewModel::toggleIncidentsView) {
                // The label swaps between leaving review ("All videos") and entering it with the
                // pending count.
                MediumText(text = if (reviewingIncidents) "All videos" else "Incidents ($incidentsForReview)", fontSize = 14)
            }
            if (reviewingIncidents) {
                TextButton(onClick = viewModel::markAllIncidentsAsReviewed) { MediumText(text = "Mark all reviewed", fontSize = 14) }
            }
        }
        TextButton(onClick = viewModel::reload) { MediumText(text = "Reload", fontSize = 14) }
        // "Done" leaves selection mode, and exitSelectionMode then also empties the selection.
        TextButton(onClick = viewModel::toggleSelectionMode) { MediumText(text = if (isSelectionMode) "Done" else "Select", fontSize = 14) }
    }
}

@Composable
private fun MenuButton(title: String, menu: @Composable (MutableState<Boolean>) -> Unit) {
    val expand = remember { mutableStateOf(false) }
    Box {
        TextButton(onClick = { expand.value = true }) { MediumText(text = title, fontSize = 14) }
        menu(expand)
    }
}

/**
 * Bulk actions for the current selection. The count may include selected paths that the list no
 * longer shows. The actions themselves only reach selected items still in the published list.
 */
@Composable
private fun SelectionBar(viewModel: FootageViewModel, count: Int, mediaType: FootageMediaType) {
    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        RegularText(text = "$count selected", fontSize = 14)
        Spacer(modifier = Modifier.weight(1f))
        TextButton(onClick = viewModel::selectAllVisible) { MediumText(text = "Select all", fontSize = 14) }
        TextButton(onClick = viewModel::clearSelection) { MediumText(text = "Clear", fontSize = 14) }
        TextButton(onClick = viewModel::onBulkDeleteClicked) { MediumText(text = "Delete", fontSize = 14, color = Colors.CalleliaRed) }
        if (mediaType == FootageMediaType.VIDEO) {
            // Saving to the export folder is offered only for device footage, matching the
            // per-item action.
            if (viewModel.footageType == FootageType.DEVICE) {
                TextButton(onClick = viewModel::onBulkSaveClicked) { MediumText(text = "Save to export folder", fontSize = 14) }
            }
            // Only videos can be sent to the editor.
            TextButton(onClick = viewModel::onAddSelectedToEditor) { MediumText(text = "Add to editor", fontSize = 14) }
        }
    }
}

/**
 * Renders the items of the current media type in the grid or list layout. Rows are keyed by file
 * path and the view model is told which videos are visible.
 */
@Composable
private fun FootageItems(viewModel: FootageViewModel, state: FootageState, selected: Set<String>?, lastOpenedPath: String?) {
    val isVideo = state.mediaType == FootageMediaType.VIDEO
    // These paths are the keys for both lazy layouts. Keying by path keeps each row's state with
    // its file when the list is re-sorted or filtered.
    val paths = if (isVideo) state.videos.map { it.filePath } else state.photos.map { it.filePath }
    // The index points into state.videos or state.photos. These are the same published lists that
    // the view model's index-based handlers read.
    val item: @Composable (Int) -> Unit = { index ->
        if (isVideo) {
            val video = state.videos[index]
            FootageItem(
                title = video.name,
                details = videoDetails(video),
                viewMode = state.viewMode,
                highlighted = video.filePath == lastOpenedPath,
                selected = selected?.contains(video.filePath),
                thumbnail = { VideoThumbnail(video, state.viewMode, it) },
                actions = listOfNotNull(
                    ItemAction("Play") { viewModel.onDetailVideoClicked(index) },
                    ItemAction("Show in folder") { viewModel.onShowInFolderVideoClicked(index) },
                    if (viewModel.footageType == FootageType.DEVICE) ItemAction("Save to export folder") { viewModel.onCopyVideoClicked(index) } else null,
                    if (video.metadata.isReviewed != null) {
                        // The action appears only when isReviewed is non-null, and its label
                        // reflects the current flag. markIncidentAsReviewed(index) also returns
                        // early on null.
                        ItemAction(if (video.metadata.isReviewed == true) "Mark not reviewed" else "Mark reviewed") { viewModel.markIncidentAsReviewed(index) }
                    } else null,
                    ItemAction("Delete") { viewModel.onDeleteVideoClicked(index) },
                ),
                onClick = { if (selected != null) viewModel.toggleItemSelected(video.filePath) else viewModel.onDetailVideoClicked(index) },
                onShiftClick = { if (selected != null) viewModel.selectRangeTo(video.filePath) else viewModel.onDetailVideoClicked(index) },
            )
        } else {
            val photo = state.photos[index]
            FootageItem(
                title = photo.name,
                details = photoDetails(photo),
                viewMode = state.viewMode,
                highlighted = false,
                selected = selected?.contains(photo.filePath),
                thumbnail = { PhotoThumbnail(photo, state.viewMode, it) },
                actions = listOf(
                    ItemAction("Open") { viewModel.onDetailPhotoClicked(index) },
                    ItemAction("Show in folder") { viewModel.onShowInFolderPhotoClicked(index) },
                    ItemAction("Delete") { viewModel.onDeletePhotoClicked(index) },
                ),
                onClick = { if (selected != null) viewModel.toggleItemSelected(photo.filePath) else viewModel.onDetailPhotoClicked(index) },
                onShiftClick = { if (selected != null) viewModel.selectRangeTo(photo.filePath) else viewModel.onDetailPhotoClicked(index) },
            )
        }
    }
    // Both branches share the item renderer and key scheme and differ only in their layout and
    // scroll state.
    if (state.viewMode == FootageViewMode.GRID) {
        val gridState = rememberLazyGridState()
        // The effect restarts whenever paths changes, so the flow always maps visible indexes
        // against the current list. getOrNull skips any index past its end.
        LaunchedEffect(paths) {
            // snapshotFlow emits only when the set of visible paths changes. Only videos are
            // reported; in photo mode the set is still computed and then ignored.
            snapshotFlow { gridState.layoutInfo.visibleItemsInfo.mapNotNull { paths.getOrNull(it.index) }.toSet() }
                .collect { if (isVideo) viewModel.onVisibleVideosChanged(it) }
        }
        // gridSize is the fixed number of columns.
        LazyVerticalGrid(columns = GridCells.Fixed(state.gridSize), state = gridState) {
            itemsIndexed(paths, key = { _, path -> path }) { index, _ -> item(index) }
        }
    } else {
        val listState = rememberLazyListState()
        // The same visibility reporting as the grid branch, driven by the list's scroll state.
        LaunchedEffect(paths) {
            snapshotFlow { listState.layoutInfo.visibleItemsInfo.mapNotNull { paths.getOrNull(it.index) }.toSet() }
                .collect { if (isVideo) viewModel.onVisibleVideosChanged(it) }
        }
        LazyColumn(state = listState) {
            itemsIndexed(paths, key = { _, path -> path }) { index, _ -> item(index) }
        }
    }
}

/**
 * Each dialog is driven by its own flow and shown while that flow holds a value. Nothing stops two
 * from being open together if both flows are set.
 */
@Composable
private fun FootageDialogs(viewModel: FootageViewModel) {
    val deleteName by viewModel.deleteName.collectAsState()
    val bulkDeleteCount by viewModel.bulkDeleteCount.collectAsState()
    val errorMessage by viewModel.errorMessage.collectAsState()
    val corruptClipName by viewModel.corruptClipName.collectAsState()
    val copyFileState by viewModel.copyFileState.collectAsState()
    val bulkSaveProgress by viewModel.bulkSaveProgress.collectAsState()

    // deleteName is set only when askToDelete is on. Confirming deletes by the path stored at
    // click time, not by this name.
    deleteName?.let { name ->
        ConfirmDialog("Delete $name?", "The file is deleted from the folder.", "Delete", viewModel::onConfirmDelete, viewModel::onCancelDelete)
    }
    // bulkDeleteCount is the number of selected items still listed when Delete was clicked.
    bulkDeleteCount?.let { count ->
        ConfirmDialog("Delete $count files?", "The files are deleted from the folder.", "Delete", viewModel::onConfirmBulkDelete, viewModel::onCancelBulkDelete)
    }
    errorMessage?.let { message -> MessageDialog("Error", message, viewModel::onDismissErrorMessage) }
    // Shown instead of the player when a clip flagged corrupt is opened.
    corruptClipName?.let { name -> MessageDialog("Can't play $name", "This clip can't be read; it may be damaged.", viewModel::dismissCorruptClipDialog) }

    // The dialog shows while copying and stays after the copy finishes, until Close resets the
    // CopyFileState.
    val copy = copyFileState.state
    if (copy.isCopying || copy.isFinished) {
        AlertDialog(
            onDismissRequest = {},
            title = { MediumText(text = if (copy.isCopying) "Saving to the export folder" else if (copy.isSuccess) "Saved" else "Could not save", fontSize = 16) },
            text = {
                Column {
                    RegularText(text = copy.destination, fontSize = 13, textAlign = TextAlign.Start)
                    if (copy.isCopying) {
                        // progress is a percentage, so 45 becomes 0.45 on the bar.
                        LinearProgressIndicator(progress = copy.progress / 100f, modifier = Modifier.fillMaxWidth().padding(top = 8.dp))
                        // The remaining time is shown as a bare number of seconds.
                        RegularText(text = "${copy.progress}% · ${copy.remainingTime} s left", fontSize = 12, color = Colors.TextSecondary)
                    }
                }
            },
            confirmButton = {
                if (copy.isCopying) {
                    TextButton(onClick = viewModel::onCancelVideoCopy) { MediumText(text = "Cancel", fontSize = 14) }
                } else {
                    Row {
                        if (copy.isSuccess) TextButton(onClick = viewModel::onOpenCopiedVideo) { MediumText(text = "Show in folder", fontSize = 14) }
                        TextButton(onClick = viewModel::onCloseCopiedVideo) { MediumText(text = "Close", fontSize = 14) }
                    }
                }
            },
        )
    }
    // The dialog shows while _bulkSaveProgress is non-null. Cancel stops the save job and clears
    // the progress, which closes the dialog.
    bulkSaveProgress?.let { progress ->
        AlertDialog(
            onDismissRequest = {},
            title = { MediumText(text = "Saving ${progress.currentIndex} of ${progress.total}", fontSize = 16) },
            text = {
                Column {
                    RegularText(text = progress.fileName, fontSize = 13, textAlign = TextAlign.Start)
                    LinearProgressIndicator(progress = progress.progress / 100f, modifier = Modifier.fillMaxWidth().padding(top = 8.dp))
                }
            },
            confirmButton = { TextButton(onClick = viewModel::onCancelBulkSave) { MediumText(text = "Cancel", fontSize = 14) } },
        )
    }
}

/** Shown over the list once a bulk save ends. */
@Composable
private fun BulkSavedSnackbar(viewModel: FootageViewModel) {
    // The count stays set until "Open folder" or "Close" clears it; nothing here times it out.
    val bulkSavedCount by viewModel.bulkSavedCount.collectAsState()
    bulkSavedCount?.let { count ->
        Box(modifier = Modifier.fillMaxSize()) {
            Snackbar(
                modifier = Modifier.align(Alignment.BottomCenter).padding(16.dp),
                backgroundColor = Colors.Selected,
                action = {
                    Row {
                        TextButton(onClick = viewModel::onOpenBulkSavedFolder) { MediumText(text = "Open folder", fontSize = 14) }
                        TextButton(onClick = viewModel::onCloseBulkSavedSnackBar) { MediumText(text = "Close", fontSize = 14) }
                    }
                },
            ) { RegularText(text = "$count videos saved to the export folder", fontSize = 14, textAlign = TextAlign.Start) }
        }
    }
}

/**
 * Two-button confirmation. Clicking outside runs the same cancel handler as the Cancel button, and
 * the confirm label is drawn in the red colour.
 */
@Composable
private fun ConfirmDialog(title: String, message: String, confirm: String, onConfirm: () -> Unit, onCancel: () -> Unit) {
    AlertDialog(
        onDismissRequest = onCancel,
        title = { MediumText(text = title, fontSize = 16) },
        text = { RegularText(text = message, fontSize = 14, textAlign = TextAlign.Start) },
        confirmButton = { TextButton(onClick = onConfirm) { MediumText(text = confirm, fontSize = 14, color = Colors.CalleliaRed) } },
        dismissButton = { TextButton(onClick = onCancel) { MediumText(text = "Cancel", fontSize = 14) } },
    )
}

/**
 * One-button message. OK and clicking outside both call onDismiss, which clears the flow behind
 * the dialog.
 */
@Composable
private fun MessageDialog(title: String, message: String, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { MediumText(text = title, fontSize = 16) },
        text = { RegularText(text = message, fontSize = 14, textAlign = TextAlign.Start) },
        confirmButton = { TextButton(onClick = onDismiss) { MediumText(text = "OK", fontSize = 14) } },
    )
}
