package com.callelia.desktop.ui.screens.footage

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventType

internal suspend fun AwaitPointerEventScope.helperMetricCanvasPointerLoop(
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

/** The index of the sample of a [count]-sample series drawn across [width] pixels that lies under [x]; null for an empty series. */
internal fun xToDataIndex(x: Float, width: Int, count: Int): Int? {
    if (count == 0 || width <= 0) return null
    return (x / width * count).toInt().coerceIn(0, count - 1)
}
