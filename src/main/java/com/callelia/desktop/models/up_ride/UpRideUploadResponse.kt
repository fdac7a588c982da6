package com.callelia.desktop.models.up_ride

import kotlinx.serialization.Serializable

/** UpRide's answer to an incident upload: whether it was taken, its message, and the incident's id when it was. */
@Serializable
data class UpRideUploadResponse(
    val success: Boolean,
    val message: String? = null,
    val incidentId: String? = null,
)
