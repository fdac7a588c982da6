/*
 * Lens models and the horizontal field of view, in degrees, that the tramlines are drawn with.
 * FLY6 CE is the narrower one, at 120.
 */
package com.callelia.desktop.models.settings

import kotlinx.serialization.Serializable

/** The camera the video was taken with, by its lens: the tramlines are drawn for its field of view. */
@Serializable
enum class ECameraModel(val title: String, val horizontalFieldOfView: Double) {
    FLY12SPORT("FLY12 SPORT", 130.0),
    FLY6PRO("FLY6 PRO", 130.0),
    FLY6CE("FLY6 CE", 120.0),
}
