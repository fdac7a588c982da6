/*
 * Turns mouse-wheel steps into zoom on a MapCompose MapState while holding the map point under the
 * cursor in place. Each call works out the new scale and centre at once from the current state,
 * then launches the scroll in the given scope. Before launching, it cancels the previous step's
 * job, so fast wheel steps do not queue up.
 */
package com.callelia.desktop.ui.controls.mapcompose

import kotlin.math.pow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import ovh.plrapps.mapcompose.api.centroidX
import ovh.plrapps.mapcompose.api.centroidY
import ovh.plrapps.mapcompose.api.maxScale
import ovh.plrapps.mapcompose.api.minScale
import ovh.plrapps.mapcompose.api.scale
import ovh.plrapps.mapcompose.api.scrollTo
import ovh.plrapps.mapcompose.ui.state.MapState

/**
 * Zooms a map of [mapSize] pixels per side by mouse-wheel steps. Each step up zooms in by
 * [ZOOM_STEP] and each step down zooms out by as much, keeping the map point under the cursor
 * where it is.
 */
class MapScrollZoomController(
    private val state: MapState,
    private val mapSize: Int,
    private val scope: CoroutineScope,
) {
    /**
     * The scroll started by the latest wheel step. A new step cancels it, so only the newest
     * target is followed.
     */
    private var zoomJob: Job? = null

    /**
     * [delta] is the wheel's vertical scroll (negative is up). [cursorPx] and [cursorPy] are the
     * cursor's offset from the centre of the map view in pixels; without them the zoom is around
     * the centre.
     */
    fun zoomByScrollDelta(delta: Float, cursorPx: Float?, cursorPy: Float?) {
        if (delta == 0f) return
        val scale = state.scale.toDouble()
        // The factor is 1.2 raised to -delta, so delta -1 multiplies the scale by 1.2 and delta 2
        // divides it by 1.44. The result is then held within the map's minimum and maximum scale.
        val newScale = (scale * ZOOM_STEP.pow(-delta.toDouble())).coerceIn(state.minScale, state.maxScale)
        val dx = (cursorPx ?: 0f).toDouble()
        val dy = (cursorPy ?: 0f).toDouble()
        // The map point under the cursor, then the centre that leaves it there at the new scale.
        val pointX = state.centroidX + dx / (mapSize * scale)
        val pointY = state.centroidY + dy / (mapSize * scale)
        zoomJob?.cancel()
        zoomJob = scope.launch {
            // The new centre subtracts the same pixel offset at the new scale, so the point ends
            // up at the same pixel offset from the centre as before.
            state.scrollTo(pointX - dx / (mapSize * newScale), pointY - dy / (mapSize * newScale), newScale)
        }
    }

    private companion object {
        const val ZOOM_STEP = 1.2
    }
}
