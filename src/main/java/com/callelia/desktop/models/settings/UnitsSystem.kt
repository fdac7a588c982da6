/*
 * The two unit systems that lengths are shown and entered in.
 */
package com.callelia.desktop.models.settings

import kotlinx.serialization.Serializable

@Serializable
enum class UnitsSystem {
    METRIC,
    IMPERIAL,
}
