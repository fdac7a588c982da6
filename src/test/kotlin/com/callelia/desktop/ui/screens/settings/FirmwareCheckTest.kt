/*
 * Checks the Firmware Check panel against a devices cache listing two camera models and a local
 * firmware server serving zip files from a temporary folder. Expanding the panel lists and checks
 * every type seen before; a refresh of one row then picks up a zip added while the server runs.
 * Developer mode is switched off before each test, and the view model is disposed and both folders
 * deleted at the end.
 */
package com.callelia.desktop.ui.screens.settings

import com.callelia.desktop.TestCameras
import com.callelia.desktop.managers.DataBaseManager
import com.callelia.desktop.managers.SettingsManager
import com.callelia.desktop.models.device.Device
import com.callelia.desktop.models.device.DeviceType
import com.callelia.desktop.waitFor
import java.io.File
import java.nio.file.Files
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlinx.serialization.builtins.ListSerializer

class FirmwareCheckTest {
    @BeforeTest
    fun leaveDeveloperMode() {
        // toggleDevMode flips the mode, so it is called only when the mode is on.
        if (SettingsManager.isDevMode.value) SettingsManager.toggleDevMode()
    }

    /** The devices cache as the scanner leaves it after a FLY6 PRO and a FLY12 SPORT were plugged in. */
    private fun seenBefore(folder: File) {
        // Each model becomes a device built from a camera folder with its serial, version 1.0.0
        // and no clips; the list is stored under the DEVICES key.
        val devices = listOf("FLY6 PRO", "FLY12 SPORT").map { model ->
            TestCameras.device(TestCameras.camera(TestCameras.config(model, "SN-$model", "1.0.0"), parent = folder, clips = emptyList()))
        }
        DataBaseManager.saveToCache(DataBaseManager.DEVICES, devices, ListSerializer(Device.serializer()))
    }

    @Test
    fun `the Firmware Check panel checks every camera type seen before, then one row again`() {
        val folder = Files.createTempDirectory("seen").toFile()
        val firmwareDir = Files.createTempDirectory("firmware").toFile()
        seenBefore(folder)
        // Two zips for one model, a dsp one and a ble one; their versions come back as latestDsp
        // 2.2.0 and latestBle 1.0.5.
        TestCameras.firmwareZip(firmwareDir, "FLY6PRO_dsp_2.2.0.zip", mapOf("FW.BIN" to "dsp"))
        TestCameras.firmwareZip(firmwareDir, "FLY6PRO_ble_1.0.5.zip", mapOf("BLE.BIN" to "ble"))
        val panel = FirmwareCheckViewModel()
        fun row(type: DeviceType) = panel.rows.value.single { it.type == type }

        TestCameras.withFirmwareServer(firmwareDir) {
            panel.onToggleExpanded()
            // Rows come in this order, the reverse of the order the cache was written in.
            assertEquals(listOf(DeviceType.FLY12SPORT, DeviceType.FLY6PRO), panel.rows.value.map { it.type })
            // Done once loading has ended and no row is refreshing; a null status message means
            // the check reported nothing.
            waitFor("all rows checked") { !panel.loading.value && panel.rows.value.none { it.refreshing } }
            assertNull(panel.statusMessage.value)
            assertEquals(Triple(true, "2.2.0", "1.0.5"), row(DeviceType.FLY6PRO).let { Triple(it.found, it.latestDsp, it.latestBle) })
            // No zip for the second model exists yet, so its row is not found.
            assertFalse(row(DeviceType.FLY12SPORT).found)

            TestCameras.firmwareZip(firmwareDir, "FLY12SPORT_dsp_2.1.0.zip", mapOf("FW.BIN" to "dsp"))
            Thread.sleep(1_600) // refreshes closer than 1.5 s to the last one are dropped
            // Only this row is checked again; the zip added above is what it must find.
            panel.onRefreshRow(DeviceType.FLY12SPORT)
            waitFor("the row checked") { row(DeviceType.FLY12SPORT).found }
            assertEquals("2.1.0", row(DeviceType.FLY12SPORT).latestDsp)
        }
        panel.onDispose()
        folder.deleteRecursively()
        firmwareDir.deleteRecursively()
    }
}
