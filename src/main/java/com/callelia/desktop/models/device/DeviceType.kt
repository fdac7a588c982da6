/*
 * Camera models, keyed by the exact title the config's MODEL value has to equal. Any model that
 * doesn't match becomes OTHER. Every model shares one clock format.
 */
package com.callelia.desktop.models.device

import kotlinx.serialization.Serializable

/** The camera models; [title] is how the camera and its capabilities file name the model. */
@Serializable
enum class DeviceType(val title: String) {
    FLY6PRO("FLY6 PRO"),
    FLY12SPORT("FLY12 SPORT"),
    FLY6CE("FLY6 CE"),
    FLY6CEGEN2("FLY6 CE GEN2"),
    FLY6CE3("FLY6 CE GEN3"),
    OTHER("Other"),
    ;

    /** How the camera writes its clock ([ConfigKeys.TIME]). */
    val dateTimeFormat: String
        get() = "yyyy-MM-dd HH:mm:ss"
}
