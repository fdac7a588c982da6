/*
 * Holds the left header buttons composable and renders it each time it is invoked with a
 * FlowRowScope.
 */
package com.callelia.desktop.ui.screens.footage

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable

class SortHeaderRowContent(
    private val leftHeaderButtons: @Composable () -> Unit,
) {
    @Composable
    operator fun invoke(flowRowScope: FlowRowScope) {
        leftHeaderButtons()
    }
}
