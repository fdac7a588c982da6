/*
 * Keeps the tramline lengths in centimetres whatever units the user works in. The update methods
 * convert entered values into centimetres. inUnits converts them back for display with the same
 * factor, so a value round-trips. Only these three lengths are mutable; the other fields are vals.
 */
package com.callelia.desktop.models.settings

import kotlinx.serialization.Serializable

/**
 * The tramline overlay: lines on the road at the passing distance, drawn from the camera's lens,
 * its height and the bike's width. Lengths are kept in centimetres and entered in the user's
 * units (inches under imperial). Kept in tramline_settings_v5.json.
 */
@Serializable
data class VideoTramlineSettings(
    val showTramline: Boolean = false,
    val showTramlineLabels: Boolean = true,
    val showGPSPosition: Boolean = false,
    val hasActivities: Boolean = false,
    val cameraModel: ECameraModel = ECameraModel.FLY6PRO,
    val tramlineWidth: TramlineWidth = TramlineWidth.ONE_AND_A_HALF_METRES,
    var handlebarWidthCm: Double = 60.0,
    var cameraHeightCm: Double = 80.0,
    var centerOffsetCm: Double = 0.0,
) {
    /** A GPS position can be shown: the videos have an activity. */
    val isGPSAvailable: Boolean
        get() = hasActivities

    /**
     * Under imperial, 24 entered is stored as 24 / (1/2.54) = 60.96 cm. Values are stored with no
     * range check, so zero or negative lengths pass through.
     */
    fun updateHandlebarWidth(width: Double, unit: UnitsSystem) {
        handlebarWidthCm = toCentimetres(width, unit)
    }

    fun updateCameraHeight(height: Double, unit: UnitsSystem) {
        cameraHeightCm = toCentimetres(height, unit)
    }

    fun updateCenterOffset(offset: Double, unit: UnitsSystem) {
        centerOffsetCm = toCentimetres(offset, unit)
    }

    /** A length in the user's units: centimetres, or inches under imperial. */
    fun inUnits(centimetres: Double, unit: UnitsSystem): Double =
        if (unit == UnitsSystem.METRIC) centimetres else centimetres * INCHES_PER_CENTIMETRE

    /**
     * Dividing by inches per centimetre is the same as multiplying by 2.54. Any unit other than
     * METRIC is treated as inches.
     */
    private fun toCentimetres(value: Double, unit: UnitsSystem): Double =
        if (unit == UnitsSystem.METRIC) value else value / INCHES_PER_CENTIMETRE

    /**
     * Lengths are always reported in centimetres. showGPSPosition and hasActivities are not
     * included.
     */
    fun toHashMap(): HashMap<String, String> = hashMapOf(
        "showTramline" to showTramline.toString(),
        "showTramlineLabels" to showTramlineLabels.toString(),
        "cameraModel" to cameraModel.name,
        "tramlineWidth" to tramlineWidth.name,
        "handlebarWidthCm" to handlebarWidthCm.toString(),
        "cameraHeightCm" to cameraHeightCm.toString(),
        "centerOffsetCm" to centerOffsetCm.toString(),
    )
}
