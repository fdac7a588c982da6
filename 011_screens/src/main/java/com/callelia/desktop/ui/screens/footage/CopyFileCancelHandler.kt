package com.callelia.desktop.ui.screens.footage

import com.callelia.desktop.utils.FileUtils

// Cancelling the awaiting coroutine stops the in-flight file copy.
private object CopyFileCancelHandler : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        // The cause is ignored; every cancellation stops the copy.
        FileUtils.cancelCopyFile()
    }
}
