/*
 * Swallows and logs Exceptions from a block; Errors still propagate to the caller.
 */
package com.callelia.desktop.utils.extensions

import com.callelia.desktop.AppFileLogger

/** Runs [block]; an exception it throws is logged instead of reaching the caller. */
inline fun catch_(block: () -> Unit) {
    try {
        block()
    } catch (e: Exception) {
        AppFileLogger.logException(e)
    }
}
