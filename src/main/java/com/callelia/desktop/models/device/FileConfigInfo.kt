package com.callelia.desktop.models.device

import com.callelia.desktop.utils.LineEnding
import kotlinx.serialization.Serializable

/**
 * Line-ending style and trailing newline count of a config file.
 */
@Serializable
data class FileConfigInfo(
    val lineEnding: LineEnding = LineEnding.UNKNOWN,
    val trailingNewlineCount: Int = 1,
)
