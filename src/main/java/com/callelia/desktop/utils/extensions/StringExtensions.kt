package com.callelia.desktop.utils.extensions

/** "1" or "true" (any case), as the camera's config file writes a flag that is on. */
fun String.isBooleanTrue(): Boolean = this == "1" || equals("true", ignoreCase = true)
