/*
 * Follows the in-app update. A StandInServer announces an installer through the app-version
 * address, and the main screen pushes the update screen when the version is newer. Accepting
 * downloads the installer to the app's update file, and the next main screen shows the success
 * dialog once. The second test checks which announced versions count as newer and the rules of
 * compareVersions.
 */
package com.callelia.desktop.ui.screens.app_update

import com.callelia.desktop.managers.AppVersionsManager
import com.callelia.desktop.managers.SettingsManager
import com.callelia.desktop.network.repository.VersionsRepository
import com.callelia.desktop.router
import com.callelia.desktop.ui.screens.Screens
import com.callelia.desktop.ui.screens.main.MainScreenViewModel
import com.callelia.desktop.utils.FileUtils
import com.callelia.desktop.utils.compareVersions
import com.callelia.desktop.waitFor
import com.callelia.desktop.withStandIn
import com.callelia.standin.StandInServer
import java.io.File
import java.nio.file.Files
import java.util.prefs.Preferences
import kotlin.random.Random
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class AppUpdateTest {
    private fun keys() = router.stack.value.map { it.component.key }

    /**
     * The main screen sits at the bottom of the stack, under any update screen.
     */
    private fun mainScreen() = router.stack.value.first().viewModel as MainScreenViewModel

    private fun installer(name: String) =
        File(Files.createTempDirectory("installer").toFile(), name).apply { writeBytes(Random.nextBytes(300_000)) }

    /** Runs [block] with the app-version address pointing at a stand-in that announces [installer]. */
    private fun withAppVersionServer(installer: File, version: String? = null, block: () -> Unit) =
        withStandIn(VersionsRepository.APP_VERSIONS_URL_PROPERTY, "/app/versions", { port ->
            StandInServer(port, Files.createTempDirectory("standin").toFile(), installer, version)
        }, block)

    @Test
    fun `a newer version is offered at start, accepting downloads it, and the next start reports the update once`() {
        // The success flag is cleared first, so a value left by an earlier run cannot make the
        // final checks pass.
        Preferences.userRoot().node(MainScreenViewModel::class.java.name).putBoolean(MainScreenViewModel.APP_UPDATE_SUCCESS_KEY, false)
        val installer = installer("CalleliaPlus-99.1.0.pkg")
        withAppVersionServer(installer) {
            router.addComponent(Screens.mainScreen)
            waitFor("the update screen") { keys() == listOf("Main", "ApplicationUpdate") }
            val update = router.stack.value.last().viewModel as ApplicationUpdateViewModel
            // No version was passed, and the version announced is the 99.1.0 in the installer's
            // name, far above any running version.
            assertEquals("99.1.0", update.appVersionInfo.version)

            update.startUpdate()
            // The wait ends once status is set, and the download must then report InProgress with
            // progress 1.
            waitFor("the download") { update.state.value.status != null }
            assertEquals(UpdateStatus.InProgress, update.state.value.status)
            assertEquals(1f, update.state.value.download?.progress)
            assertContentEquals(installer.readBytes(), FileUtils.appUpdateFile.readBytes())

            // Declining pops the update screen and leaves Main alone on the stack.
            update.declineUpdate()
            assertEquals(listOf("Main"), keys())
        }

        // A new main screen reads the flag the download left and shows the success dialog; closing
        // it clears the flag, so the third main screen does not.
        router.addComponent(Screens.mainScreen)
        assertTrue(mainScreen().isAppUpdateSuccess.value)
        mainScreen().closeSuccessUpdateAppDialog()
        router.addComponent(Screens.mainScreen)
        assertFalse(mainScreen().isAppUpdateSuccess.value)
    }

    @Test
    fun `only a version newer than the running one counts as an update`() {
        val running = SettingsManager.getVersion()
        // Announcing the running version itself is not an update, and neither is 0.0.1.
        withAppVersionServer(installer("CalleliaPlus.pkg"), running) {
            assertFalse(runBlocking { AppVersionsManager.isNewVersionAvailable() }.first)
        }
        withAppVersionServer(installer("CalleliaPlus-0.0.1.pkg")) {
            assertFalse(runBlocking { AppVersionsManager.isNewVersionAvailable() }.first)
        }
        // Parts compare as numbers, so 10 beats 9; a missing part counts as zero, and a leading v
        // is ignored.
        assertTrue(compareVersions("1.10.0", "1.9.2") > 0)
        assertTrue(compareVersions("0.1.0", "0.1.1") < 0)
        assertEquals(0, compareVersions("1.2", "1.2.0"))
        assertEquals(0, compareVersions("v1.2.3", "1.2.3"))
    }
}
