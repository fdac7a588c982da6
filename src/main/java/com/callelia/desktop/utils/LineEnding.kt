/*
 * Marked @Serializable, so its constants are written and read by name.
 */
package com.callelia.desktop.utils

import kotlinx.serialization.Serializable

/** How the lines of a text file end; UNKNOWN when the file has a single line. */
@Serializable
enum class LineEnding {
    CRLF,
    LF,
    UNKNOWN,
}
