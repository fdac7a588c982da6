/*
 * Detects a macOS app started from inside a mounted disk image and copies its bundle to the
 * Applications folder on request. checkState records the bundle and publishes whether it lies
 * under /Volumes. confirm needs that bundle, so it does nothing before a successful check. It runs
 * ditto in an IO coroutine while moveAppState moves from copying to either copied or an error
 * text.
 */
package com.callelia.desktop.utils.mac

import com.callelia.desktop.utils.extensions.isMacOs
import java.io.File
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Offers to copy the app into /Applications when it runs straight from its mounted disk image
 * (an .app under /Volumes), as it does when opened from the downloaded DMG. Only on macOS; on
 * other systems [checkState] leaves the state idle. With [autoStart] the check runs at once.
 */
class MoveAppMac(autoStart: Boolean) {
    companion object {
        private const val VOLUMES_FOLDER = "/Volumes/"
        private const val APPLICATIONS_FOLDER = "/Applications"
    }

    private val _moveAppState = MutableStateFlow(MoveAppState())
    val moveAppState: StateFlow<MoveAppState> = _moveAppState

    private val copyScope = CoroutineScope(Dispatchers.IO)
    private var appBundle: File? = null

    init {
        if (autoStart) {
            checkState()
        }
    }

    /** Finds the .app bundle the running program was started from, and whether it is on a disk image. */
    fun checkState() {
        if (!isMacOs()) {
            return
        }
        // The path of the running executable; without it the check stops and the state stays as it
        // was.
        val launcher = ProcessHandle.current().info().command().orElse(null) ?: return
        // Walks up the parents until a name ends in .app, so /Volumes/X/App.app/Contents/MacOS/App
        // gives /Volumes/X/App.app.
        val bundle = generateSequence(File(launcher)) { it.parentFile }.firstOrNull { it.name.endsWith(".app") } ?: return
        appBundle = bundle
        _moveAppState.value = MoveAppState(isRunningFromDMG = bundle.path.startsWith(VOLUMES_FOLDER))
    }

    /** Closes the offer, or the message after the copy. */
    fun cancel() {
        _moveAppState.value = MoveAppState()
    }

    /**
     * Copies the bundle to /Applications with ditto, which keeps the bundle's links, permissions
     * and signature; the user starts the copy from there once the disk image is ejected.
     */
    fun confirm() {
        val bundle = appBundle ?: return
        // Published before the coroutine starts, so the screen shows the copy at once.
        _moveAppState.value = MoveAppState(isRunningFromDMG = true, isApplicationCopying = true)
        copyScope.launch {
            val target = File(APPLICATIONS_FOLDER, bundle.name)
            _moveAppState.value = try {
                val process = ProcessBuilder("ditto", bundle.path, target.path).redirectErrorStream(true).start()
                // Read to the end before waitFor, so the merged output can't fill the pipe and
                // stall ditto.
                val output = process.inputStream.bufferedReader().readText()
                val exitCode = process.waitFor()
                if (exitCode == 0) {
                    MoveAppState(isRunningFromDMG = true, isApplicationCopied = true)
                } else {
                    // When ditto printed nothing, the exit code is reported instead.
                    MoveAppState(isRunningFromDMG = true, moveApplicationError = output.ifBlank { "ditto exited with $exitCode" })
                }
            } catch (e: IOException) {
                MoveAppState(isRunningFromDMG = true, moveApplicationError = e.message ?: e.toString())
            }
        }
    }
}
