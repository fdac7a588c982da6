/*
 * Stand-in for the tiled map library ovh.plrapps.mapcompose, which no registry here serves.
 * How far out a map may zoom.
 */
package ovh.plrapps.mapcompose.ui.layout

/** What sets a map's smallest scale. */
sealed interface MinimumScaleMode

/** The smallest scale is the one at which the whole map just fits in the viewport. */
data object Fit : MinimumScaleMode

/** The smallest scale is [scale], whatever the viewport. */
class Forced(val scale: Float) : MinimumScaleMode
