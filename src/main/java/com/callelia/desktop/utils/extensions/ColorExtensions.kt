/*
 * Parses hex colour strings into ARGB ints.
 */
package com.callelia.desktop.utils.extensions

/** "#RRGGBB" (or "#AARRGGBB") as an ARGB int, opaque when no alpha is given. */
fun String.toColorInt(): Int {
    val value = removePrefix("#").toLong(16)
    // The length counts the "#", so "#336699" (7 characters) gets alpha 0xFF.
    return if (length <= 7) (0xFF000000 or value).toInt() else value.toInt()
}
