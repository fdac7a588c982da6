package com.callelia.desktop.utils.extensions

import java.security.MessageDigest

/** The SHA-256 of the string's UTF-8 bytes in hex: a file name that stands for the string. */
val String.hash: String
    get() = MessageDigest.getInstance("SHA-256").digest(toByteArray()).joinToString("") { "%02x".format(it) }
/** "1" or "true" (any case), as the camera's config file writes a flag that is on. */
fun String.isBooleanTrue(): Boolean = this == "1" || equals("true", ignoreCase = true)
