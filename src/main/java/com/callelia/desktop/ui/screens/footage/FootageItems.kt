/*
 * Builds what the footage view draws for each video or photo: the FootageItem card with its click,
 * selection and menu handling, the detail lines, and the thumbnail loaders. Callers supply the
 * title, details, thumbnail composable and actions, so one card serves both media types. The view
 * mode decides both the layout and which painter draws the thumbnail. Dates use the date and time
 * patterns from SettingsManager.
 */
package com.callelia.desktop.ui.screens.footage

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.Checkbox
import androidx.compose.material.DropdownMenu
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.isShiftPressed
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.callelia.desktop.Colors
import com.callelia.desktop.managers.SettingsManager
import com.callelia.desktop.models.photo.Photo
import com.callelia.desktop.models.video.Video
import com.callelia.desktop.ui.controls.AsyncImage
import com.callelia.desktop.ui.controls.MediumText
import com.callelia.desktop.ui.controls.RegularText
import com.callelia.desktop.ui.controls.loadFFMpeg
import com.callelia.desktop.ui.controls.loadImageBitmap
import java.io.File
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

/** An action in an item's menu. */
internal data class ItemAction(val title: String, val onClick: () -> Unit)

/**
 * The pattern is the date pattern, a space, then the time pattern. It is rebuilt from settings on
 * every call, so a changed setting applies the next time details are built.
 */
private fun formatDate(dateTime: LocalDateTime): String =
    dateTime.format(DateTimeFormatter.ofPattern("${SettingsManager.getDateFormatter()} ${SettingsManager.getTimeFormatter()}"))

/**
 * One video or photo: in GRID its thumbnail above its name, otherwise a row with a small (LIST) or
 * large thumbnail and its lines of details. In selection mode ([selected] not null) a click selects
 * it, shift-click selects the range up to it; its actions are in the "⋯" menu.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun FootageItem(
    title: String,
    details: List<String>,
    viewMode: FootageViewMode,
    highlighted: Boolean,
    selected: Boolean?,
    thumbnail: @Composable (Modifier) -> Unit,
    actions: List<ItemAction>,
    onClick: () -> Unit,
    onShiftClick: () -> Unit,
) {
    /**
     * Menu state is remembered per item, so opening one item's menu leaves the others closed.
     */
    var menuOpen by remember { mutableStateOf(false) }
    /**
     * This gives the keyboard modifiers at click time, which tell a shift-click from a plain
     * click.
     */
    val windowInfo = LocalWindowInfo.current
    /**
     * Applied after the outer padding, so the yellow border sits inside the 4dp gap between items.
     */
    val border = if (highlighted) Modifier.border(2.dp, Colors.Yellow) else Modifier
    val menu: @Composable () -> Unit = {
        Box {
            TextButton(onClick = { menuOpen = true }) { MediumText(text = "⋯", fontSize = 16) }
            DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                // Choosing an action closes the menu first, then runs the action.
                actions.forEach { action ->
                    DropdownMenuItem(onClick = {
                        menuOpen = false
                        action.onClick()
                    }) { RegularText(text = action.title, fontSize = 14, textAlign = TextAlign.Start) }
                }
            }
        }
    }
    val text: @Composable (List<String>) -> Unit = { lines ->
        Column(modifier = Modifier.padding(8.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            MediumText(text = title, fontSize = 14, maxLines = 1, textAlign = TextAlign.Start)
            lines.forEach { RegularText(text = it, fontSize = 12, maxLines = 1, color = Colors.TextSecondary, textAlign = TextAlign.Start) }
        }
    }
    /**
     * A click calls onShiftClick when Shift is held and onClick otherwise. A long press opens the
     * menu. Only selected == true paints the Selected background.
     */
    Box(
        modifier = Modifier
            .padding(4.dp)
            .then(border)
            .background(if (selected == true) Colors.Selected else Colors.Surface)
            .combinedClickable(
                onClick = { if (windowInfo.keyboardModifiers.isShiftPressed) onShiftClick() else onClick() },
                onLongClick = { menuOpen = true },
            ),
    ) {
        if (viewMode == FootageViewMode.GRID) {
            Column {
                // A fixed 16:9 box means the card's height does not depend on the thumbnail.
                Box(modifier = Modifier.fillMaxWidth().aspectRatio(16f / 9f).background(Colors.Background)) { thumbnail(Modifier.fillMaxWidth()) }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The checkbox shows only in selection mode and calls onClick, so ticking it
                    // acts like a plain click even with Shift held.
                    if (selected != null) Checkbox(checked = selected, onCheckedChange = { onClick() })
                    // In GRID the title is shown without detail lines.
                    Box(modifier = Modifier.weight(1f)) { text(emptyList()) }
                    menu()
                }
            }
        } else {
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                if (selected != null) Checkbox(checked = selected, onCheckedChange = { onClick() })
                // LIST uses a 64dp thumbnail; every other row mode uses 160dp.
                val width = if (viewMode == FootageViewMode.LIST) 64.dp else 160.dp
                Box(modifier = Modifier.width(width).aspectRatio(16f / 9f).background(Colors.Background)) { thumbnail(Modifier.fillMaxWidth()) }
                // In LIST all details are joined into one line with " · ", for example the date,
                // the size line and "Incident". That line is then cut by maxLines 1.
                Box(modifier = Modifier.weight(1f)) { text(if (viewMode == FootageViewMode.LIST) listOf(details.joinToString(" · ")) else details) }
                menu()
            }
        }
    }
}

/**
 * Gives two or three lines: the date, the duration, resolution and size line, and a status only
 * for corrupt or locked videos. Corrupt takes precedence over locked. isReviewed must be exactly
 * false to show "to review", so a null value shows as a plain "Incident".
 */
internal fun videoDetails(video: Video): List<String> = listOfNotNull(
    formatDate(video.localDateTime),
    "${video.metadata.duration} · ${video.metadata.resolution} · ${video.metadata.formattedFileSize}",
    when {
        video.isCorrupt -> "Can't be read"
        video.isLockedFile && video.metadata.isReviewed == false -> "Incident · to review"
        video.isLockedFile -> "Incident"
        else -> null
    },
)

/**
 * The creation time in epoch milliseconds is read as UTC, not the local zone. For example, 0 ms
 * gives midnight on the first day of 1970 in the chosen format.
 */
internal fun photoDetails(photo: Photo): List<String> = listOf(
    formatDate(LocalDateTime.ofInstant(Instant.ofEpochMilli(photo.createdInMillis), ZoneOffset.UTC)),
    "${photo.width}x${photo.height} · ${photo.formattedFileSize}",
)

@Composable
internal fun VideoThumbnail(video: Video, viewMode: FootageViewMode, modifier: Modifier) {
    // The key includes isMetadataLoaded, so the thumbnail is loaded again once metadata arrives.
    // Frames are requested with maxWidth 480.
    AsyncImage(
        key = video.filePath to video.isMetadataLoaded,
        load = { video.loadFFMpeg(maxWidth = 480) },
        painterFor = {
            when (viewMode) {
                FootageViewMode.GRID -> VideoCardPainter(it)
                FootageViewMode.LIST -> VideoListCardPainter(it)
                else -> VideoThumbnailCardPainter(it)
            }
        },
        contentDescription = video.name,
        modifier = modifier,
    )
}

@Composable
internal fun PhotoThumbnail(photo: Photo, viewMode: FootageViewMode, modifier: Modifier) {
    // Keyed by path only, so each file's image loads once. LIST gets its own painter; every other
    // mode shares the thumbnail painter.
    AsyncImage(
        key = photo.filePath,
        load = { File(photo.filePath).loadImageBitmap() },
        painterFor = { if (viewMode == FootageViewMode.LIST) PhotoListCardPainter(it) else PhotoThumbnailCardPainter(it) },
        contentDescription = photo.name,
        modifier = modifier,
    )
}
