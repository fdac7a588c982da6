package com.callelia.desktop.ui.screens.footage

/**
 * Event handlers for footage multi-selection, bundled as one value.
 */
data class FootageSelectionCallbacks(
    val onToggleSelectionMode: () -> Unit = {},
    val onToggleItemSelected: (String) -> Unit = {},
    val onRangeSelected: (String) -> Unit = {},
    val onSelectAll: () -> Unit = {},
    val onClearSelection: () -> Unit = {},
    val onDeleteSelected: () -> Unit = {},
    val onSaveSelected: () -> Unit = {},
    val onAddSelectedToEditor: () -> Unit = {},
)
