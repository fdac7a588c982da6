package com.callelia.desktop.models.youtube

import kotlinx.serialization.Serializable

/** The Google account signed in for YouTube uploads. */
@Serializable
data class YoutubeProfile(
    val email: String,
)
