/*
 * Shows the shared footage screen, using the view model's footage part and the "Saved Videos"
 * title.
 */
package com.callelia.desktop.ui.screens.saved_videos

import androidx.compose.runtime.Composable
import com.callelia.desktop.ui.screens.footage.FootageScreen

/** The videos and photos in the export folder. */
@Composable
fun SavedVideosScreen(viewModel: SavedVideosScreenViewModel) {
    FootageScreen(viewModel.footageViewModel, "Saved Videos")
}
