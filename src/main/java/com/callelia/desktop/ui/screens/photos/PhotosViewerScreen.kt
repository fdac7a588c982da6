/*
 * Draws the photo viewer from PhotosViewerViewModel. A top bar holds Back, the photo's name,
 * Previous/Next and a position counter, and the decoded image fills the space beneath it. The
 * index, current photo and image flows drive recomposition. The buttons call straight into the
 * view model, which updates those flows.
 */
package com.callelia.desktop.ui.screens.photos

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.unit.dp
import com.callelia.desktop.Colors
import com.callelia.desktop.ui.controls.MediumText

/** One photo over the whole window, with back and previous/next. */
@Composable
fun PhotosViewerScreen(viewModel: PhotosViewerViewModel) {
    val index by viewModel.index.collectAsState()
    val photo by viewModel.currentPhoto.collectAsState()
    val image by viewModel.image.collectAsState()

    Column(modifier = Modifier.fillMaxSize().background(Colors.Background).padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
            TextButton(onClick = viewModel::onBackClicked) { MediumText(text = "‹ Back", fontSize = 15) }
            MediumText(text = photo.name, fontSize = 16, modifier = Modifier.padding(horizontal = 16.dp))
            Spacer(modifier = Modifier.weight(1f))
            // canGoBack and canGoForward read the index directly. They stay current because index
            // is collected above, so every step recomposes this bar.
            TextButton(onClick = viewModel::backwardPhoto, enabled = viewModel.canGoBack()) { MediumText(text = "Previous", fontSize = 14) }
            // The index is zero-based, so the first of 12 photos reads "1 / 12".
            MediumText(text = "${index + 1} / ${viewModel.count}", fontSize = 14)
            TextButton(onClick = viewModel::forwardPhoto, enabled = viewModel.canGoForward()) { MediumText(text = "Next", fontSize = 14) }
        }
        Box(modifier = Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
            // While the view model clears image for a new load, the box stays empty rather than
            // showing the previous photo.
            image?.let { Image(painter = BitmapPainter(it), contentDescription = photo.name, modifier = Modifier.fillMaxSize()) }
        }
    }
}
