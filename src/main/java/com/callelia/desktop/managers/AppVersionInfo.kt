package com.callelia.desktop.managers

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The latest app release as the app-version server announces it: its installer is at [link]. */
@Serializable
data class AppVersionInfo(
    @SerialName("version") val version: String,
    @SerialName("link") val link: String,
    @SerialName("file_size") val fileSize: Long,
)
