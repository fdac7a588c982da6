/*
 * Checks the firmware check and the DSP update against a local firmware server that serves the
 * zips made in setUp. Each camera's config carries its firmware version. listed() returns a camera
 * only once its latest-firmware link points at this server's download path, so a manifest cached
 * before cannot satisfy the waits. The update test walks the flow in order: copy to the camera,
 * unplug, plug back in with the new version, finish. close() undoes the router, the cameras and
 * the zip folder.
 */
package com.callelia.desktop.ui.screens.devices

import com.alphicc.brick.TreeRouter
import com.callelia.desktop.TestCameras
import com.callelia.desktop.managers.SettingsManager
import com.callelia.desktop.models.device.Device
import com.callelia.desktop.network.repository.VersionsRepository
import com.callelia.desktop.ui.screens.Screens
import com.callelia.desktop.ui.screens.devices.detail.DeviceViewModel
import com.callelia.desktop.ui.screens.devices.detail.firmware.DeviceFirmwareViewModel
import com.callelia.desktop.ui.screens.devices.detail.firmware.DeviceUpdateState
import com.callelia.desktop.ui.screens.devices.detail.firmware.FirmwareUpdateMode
import com.callelia.desktop.ui.screens.devices.list.DevicesViewModel
import com.callelia.desktop.utils.FileUtils
import com.callelia.desktop.waitFor
import java.io.File
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class FirmwareTest {
    private val router = TreeRouter()
    private val cameras = mutableListOf<File>()
    /**
     * The zip folder served by withFirmwareServer; it is deleted in close.
     */
    private val firmwareDir = Files.createTempDirectory("firmware").toFile()

    @BeforeTest
    fun setUp() {
        // Developer mode must be off, so the default package counts as latest rather than a beta.
        if (SettingsManager.isDevMode.value) SettingsManager.toggleDevMode()
        // The DSP 2.2.0 and BLE 1.0.4 packages; their distinct contents let the update test check
        // which bytes reached the camera.
        TestCameras.firmwareZip(firmwareDir, "FLY6PRO_dsp_2.2.0.zip", mapOf("FW.BIN" to "firmware 2.2.0"))
        TestCameras.firmwareZip(firmwareDir, "FLY6PRO_ble_1.0.4.zip", mapOf("BLE.BIN" to "ble 1.0.4"))
    }

    @AfterTest
    fun close() {
        while (router.stack.value.size > 1) router.backChild()
        router.stack.value.firstOrNull()?.let { (it.viewModel as DevicesViewModel).onDestroy() }
        cameras.forEach { it.deleteRecursively() }
        firmwareDir.deleteRecursively()
    }

    private fun camera(dspFw: String) =
        TestCameras.camera(TestCameras.config("FLY6 PRO", "F6P-$dspFw", dspFw)).also { cameras += it }

    /** The camera at [root], once checked against this test's stand-in (not a manifest cached before). */
    private fun listed(root: File): Device? {
        // The prefix of this server's download links: its versions URL with /versions replaced by
        // /download/.
        val downloads = System.getProperty(VersionsRepository.FIRMWARE_VERSIONS_URL_PROPERTY).replace("/versions", "/download/")
        return (router.stack.value.first().viewModel as DevicesViewModel).state.value.devices
            .firstOrNull { it.path == root.path && it.firmwareVersion?.dspLink?.startsWith(downloads) == true }
    }

    @Test
    fun `the firmware check tells an old camera from an up to date one by the stand-in's manifest`() {
        val old = camera("2.1.0")
        // Its build suffix is ignored, so 2.2.0_240501 counts as the latest 2.2.0.
        val current = camera("2.2.0_240501")
        TestCameras.withFirmwareServer(firmwareDir) {
            router.addComponent(Screens.devicesScreen, router)
            waitFor("both cameras checked") { listed(old) != null && listed(current) != null }
            assertFalse(listed(old)!!.isLatestDSP)
            assertTrue(listed(current)!!.isLatestDSP)
            assertTrue(listed(old)!!.isLatestBLE)
            // firmwareVersion holds the latest available version, 2.2.0, not the camera's own
            // 2.1.0.
            assertEquals("2.2.0", listed(old)!!.firmwareVersion?.dspFwVer)
        }
    }

    @Test
    fun `an update puts the stand-in's zip on the camera, then waits for it to be unplugged and plugged in again`() {
        val root = camera("2.1.0")
        TestCameras.withFirmwareServer(firmwareDir) {
            router.addComponent(Screens.devicesScreen, router)
            waitFor("the camera checked") { listed(root) != null }
            (router.stack.value.first().viewModel as DevicesViewModel).openDevice(listed(root)!!)
            val screen = router.stack.value.last().viewModel as DeviceViewModel
            // Pushes the update screen for the DSP firmware above the device screen.
            screen.openFirmwareUpdate(FirmwareUpdateMode.DSP)
            val update = router.stack.value.last().viewModel as DeviceFirmwareViewModel

            update.startUpdate()
            // Once the copy is done, the flow stops at the instructions step to wait for the user.
            waitFor("the firmware on the camera") { update.deviceUpdateProgress.value.state == DeviceUpdateState.SHOW_INSTRUCTIONS }
            // The zip's FW.BIN is unpacked into the camera's ota folder.
            assertEquals("firmware 2.2.0", File(root, "ota/FW.BIN").readText())
            // The file at getDeviceUpdateFile for the model no longer exists once the copy is
            // done.
            assertFalse(FileUtils.getDeviceUpdateFile("FLY6PRO").exists())

            // Unplugged: the camera leaves /Volumes.
            val away = File(TestCameras.offline, root.name).also { cameras += it }
            // Unplugging moves the flow on to the in-progress state, with all three screens still
            // open.
            assertTrue(root.renameTo(away))
            waitFor("the update under way") { update.deviceUpdateProgress.value.state == DeviceUpdateState.UPDATE_IN_PROGRESS }
            assertEquals(listOf("Devices", "Device", "FirmwareUpdate"), router.stack.value.map { it.component.key })

            // The camera installed the firmware while unplugged; plugged in again.
            File(away, "config.txt").writeText(TestCameras.config("FLY6 PRO", "F6P-2.1.0", "2.2.0"))
            // When it is plugged back, the config reports 2.2.0, and that version is what lets the
            // update count as finished.
            assertTrue(away.renameTo(root))
            waitFor("the update finished") { update.deviceUpdateProgress.value.state == DeviceUpdateState.UPDATE_FINISHED }
            update.finishButtonClick()
            // After finishing, the device screen holds the new version and shows it as the latest.
            assertEquals("2.2.0", screen.device.info.dspFwVer)
            assertTrue(screen.state.value.isLatestDSP)
        }
    }
}
