/*
 * Seconds-to-milliseconds factor and the highlight margin, in seconds, on each side of an
 * incident.
 */
package com.callelia.desktop.utils

const val MS_TO_S = 1_000L

const val DELAY_LENGTH = 15L
