/*
 * Orders triples in ascending order of their middle LocalDateTime and ignores the first and third
 * elements.
 */
package com.callelia.desktop.ui.screens.footage

import java.time.LocalDateTime
import java.util.Comparator

import kotlin.Triple

internal class StravaCalendarSegmentComparator : Comparator<Triple<*, LocalDateTime, *>> {
    override fun compare(
        a: Triple<*, LocalDateTime, *>,
        b: Triple<*, LocalDateTime, *>,
    ): Int = compareValues(a.second, b.second)
}
