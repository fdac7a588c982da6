/*
 * Media kinds the footage screen switches between, each carrying its menu title.
 */
package com.callelia.desktop.ui.screens.footage

import kotlinx.serialization.Serializable

@Serializable
enum class FootageMediaType(val title: String) {
    VIDEO("Videos"),
    PHOTO("Photos"),
}
