package com.callelia.desktop.ui.screens.footage

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventType

private suspend fun AwaitPointerEventScope.helperMetricCanvasPointerLoop(
    onHoverChanged: (Int?) -> Unit, series: List<Double>
) {
    // Runs until the surrounding pointer-input coroutine is cancelled.
    while (true) {
        val event = awaitPointerEvent()
        when (event.type) {
            // A move or enter carrying no pointer change reports null, the same as leaving the
            // canvas.
            PointerEventType.Move, PointerEventType.Enter ->
                onHoverChanged(event.changes.firstOrNull()?.position?.x
                    ?.let { xToDataIndex(it, size.width, series.size) })
            PointerEventType.Exit -> onHoverChanged(null)
            else -> {}
        }
    }
}
