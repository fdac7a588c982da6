package com.callelia.desktop.ui.screens.footage

import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

// Maps the copy completion callback onto a single coroutine resume.
// The isActive guard makes a callback that arrives after cancellation
// a no-op instead of a double-resume.
private class CopyFileResultCallback(
    private val continuation: CancellableContinuation<Boolean>
) : (Boolean) -> Unit {
    override fun invoke(success: Boolean) {
        // A repeated callback is also dropped, since the continuation is inactive after its first
        // resume.
        if (continuation.isActive) continuation.resume(success)
    }
}
