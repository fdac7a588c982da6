package com.callelia.desktop.models.settings

import kotlinx.serialization.Serializable

/** Styles of the map tiles; serialized by name in the settings. */
@Serializable
enum class MapStyle(val title: String) {
    OUTDOORS("Outdoors"),
}
