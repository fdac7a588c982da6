package com.callelia.desktop.managers

/** Milliseconds per second. */
const val MS_TO_S: Double = 1000.0

/** Per-file timeout in milliseconds (30 seconds). */
const val PER_FILE_TIMEOUT_MS: Long = 30_000L

/** Number of enrichment workers. */
const val ENRICH_WORKERS: Int = 8
