/*
 * Holds the Footage screen's multi-select state, where a path counts as selected only while
 * selection mode is on.
 */
package com.callelia.desktop.ui.screens.footage

/**
 * Multi-select state for Footage screen bulk actions.
 */
data class FootageSelectionUiState(
    val isSelectionMode: Boolean = false,
    val selectedFilePaths: Set<String> = emptySet()
) {
    /**
     * Counts stored paths even when selection mode is off, unlike isSelected.
     */
    val selectedCount: Int
        get() = selectedFilePaths.size

    fun isSelected(filePath: String): Boolean {
        return isSelectionMode && filePath in selectedFilePaths
    }
}
