/*
 * Orders version strings numerically by their digit runs, so release numbers compare as numbers
 * rather than as text.
 */
package com.callelia.desktop.utils

/**
 * Compares two version strings by their runs of digits, left to right ("1.10.0" is newer than
 * "1.9.2"); a missing part counts as 0, so "1.2" equals "1.2.0". Negative when [a] is older than
 * [b], 0 when equal, positive when newer.
 */
fun compareVersions(a: String, b: String): Int {
    val first = versionParts(a)
    val second = versionParts(b)
    for (index in 0 until maxOf(first.size, second.size)) {
        val difference = first.getOrElse(index) { 0 }.compareTo(second.getOrElse(index) { 0 })
        if (difference != 0) {
            return difference
        }
    }
    return 0
}

/**
 * Non-digit text only separates numbers and is dropped, so "1.2-beta3" gives [1, 2, 3], and a
 * string with no digits gives an empty list, which equals "0".
 */
private fun versionParts(version: String): List<Long> =
    Regex("\\d+").findAll(version).map { it.value.toLong() }.toList()
