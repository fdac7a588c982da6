/*
 * Checks the settings screen and SettingsManager: changed values reach the saved general settings,
 * seven version clicks toggle developer mode, the cache can be cleared in two strengths, logs
 * reach a local error-report server with the user's e-mail, and a chosen export folder survives
 * start-up. SettingsManager is process-wide, so each test reads the saved file or the manager's
 * current value rather than assuming a start state.
 */
package com.callelia.desktop.ui.screens.settings

import com.alphicc.brick.TreeRouter
import com.callelia.desktop.AppFileLogger
import com.callelia.desktop.managers.AnalyticsManager
import com.callelia.desktop.managers.DataBaseManager
import com.callelia.desktop.managers.SettingsManager
import com.callelia.desktop.models.settings.UnitsSystem
import com.callelia.desktop.models.settings.VideoPreviewQuality
import com.callelia.desktop.utils.FileUtils
import com.callelia.desktop.waitFor
import com.callelia.standin.StandInServer
import java.io.File
import java.net.ServerSocket
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class SettingsTest {
    private fun savedSettings() =
        DataBaseManager.loadFromCache(DataBaseManager.GENERAL_SETTINGS, SettingsManager.Settings.serializer())!!

    @Test
    fun `a changed setting is saved to general_settings_v4 json`() {
        SettingsScreenViewModel(TreeRouter()).changeUnitSystem(UnitsSystem.IMPERIAL)
        SettingsManager.updateVideoPreviewQuality(VideoPreviewQuality.HD_720)
        SettingsManager.updateExportFolder("/tmp/callelia-exports")

        val saved = savedSettings()
        assertEquals(UnitsSystem.IMPERIAL, saved.unitSystem)
        assertEquals(VideoPreviewQuality.HD_720, saved.videoPreviewQuality)
        assertEquals("/tmp/callelia-exports", saved.exportLocation)
    }

    @Test
    fun `the seventh click on the version toggles developer mode`() {
        val viewModel = SettingsScreenViewModel(TreeRouter())
        val before = SettingsManager.isDevMode.value
        // Six clicks leave the mode as it was; only the seventh flips it.
        repeat(6) { viewModel.onVersionClicked() }
        assertEquals(before, SettingsManager.isDevMode.value)
        viewModel.onVersionClicked()
        assertEquals(!before, SettingsManager.isDevMode.value)
        assertEquals(!before, viewModel.isDevMode.value)
        // The flip is saved as well as held in memory.
        assertEquals(!before, savedSettings().isDevMode)
    }

    @Test
    fun `clear cache removes the temporary files, and clear all the settings too`() {
        SettingsManager.updateAskToDelete(false)
        val cache = FileUtils.getTempFolder()
        // Temporary files of several kinds plus a map tile in its own folder; all of them must go.
        val temporary = listOf("video_1.json", "detail_activity_strava_2.json", "frame.png", "old.log").map { File(cache, it).apply { writeText("x") } }
        val tile = File(FileUtils.getTempMapFolder(), "tile.png").apply { writeText("x") }
        val viewModel = SettingsScreenViewModel(TreeRouter())

        viewModel.onClearCacheClicked()
        assertTrue(viewModel.showClearCacheAlert.value)
        // The alert opened by onClearCacheClicked is closed once clearing is done.
        viewModel.clearTempFiles()
        waitFor("temporary files") { temporary.none { it.exists() } && !tile.exists() }
        assertFalse(viewModel.showClearCacheAlert.value)
        assertEquals("Temporary files have been successfully removed", viewModel.toastMessage.value)
        // Clearing temporary files keeps the settings file; clearAllFiles below removes it too.
        assertTrue(File(cache, DataBaseManager.GENERAL_SETTINGS).exists())

        viewModel.clearAllFiles()
        waitFor("settings") { !File(cache, DataBaseManager.GENERAL_SETTINGS).exists() }
    }

    @Test
    fun `sent logs arrive at Sentry with the user's e-mail`() {
        // Binding port 0 picks a free port, closed again so the local server can take it.
        val port = ServerSocket(0).use { it.localPort }
        val server = StandInServer(port, Files.createTempDirectory("standin").toFile()).start()
        try {
            // The DSN points the error reporter at the local server, whose sentryDir receives each
            // envelope as a file.
            System.setProperty(AnalyticsManager.SENTRY_DSN_PROPERTY, "http://key@127.0.0.1:$port/1")
            AppFileLogger.log("a line for support")
            val viewModel = SettingsScreenViewModel(TreeRouter())
            viewModel.sendLogsWithEmail("rider@example.com")

            // The log line proves the envelope carries the log; the e-mail is checked in the same
            // file.
            waitFor("the envelope") { server.sentryDir.listFiles().orEmpty().any { it.readText().contains("a line for support") } }
            val envelope = server.sentryDir.listFiles()!!.first { it.readText().contains("a line for support") }.readText()
            assertTrue(envelope.contains("rider@example.com"))
            waitFor("the toast") { viewModel.toastMessage.value == "The logs have been sent" }
        } finally {
            // Stopped in finally so the port is freed even on failure.
            server.stop()
        }
    }

    @Test
    fun `an export folder the user chose is kept when start-up resolves another`() {
        SettingsManager.updateExportFolder("/tmp/chosen-by-user")
        // adoptResolvedExportDirectory keeps a folder the user chose, and replaces the export
        // folder only while it is still the movies folder.
        SettingsManager.adoptResolvedExportDirectory(FileUtils.getMoviesFolder())
        assertEquals("/tmp/chosen-by-user", SettingsManager.settings.exportLocation)

        SettingsManager.updateExportFolder(FileUtils.getMoviesFolder())
        SettingsManager.adoptResolvedExportDirectory("/tmp/resolved")
        assertEquals("/tmp/resolved", SettingsManager.settings.exportLocation)
    }
}
