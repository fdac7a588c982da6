/*
 * Checks camera rules that need no open screen: how a config file is written back, when the camera
 * clock is written, how capabilities are matched to firmware, which firmware counts as latest, and
 * how versions compare. Each test builds a camera folder inside one temporary folder with
 * TestCameras, then reads results back from files or from the singleton managers. Developer mode
 * and the user.country property are process-wide, so they are reset before and after each test,
 * and the folder is removed afterwards.
 */
package com.callelia.desktop.ui.screens.devices

import com.callelia.desktop.TestCameras
import com.callelia.desktop.managers.FirmwareVersionsManager
import com.callelia.desktop.managers.ScannerManager
import com.callelia.desktop.managers.SettingsManager
import com.callelia.desktop.models.device.ConfigKeys
import com.callelia.desktop.models.device.Device
import com.callelia.desktop.models.device.DeviceInfo
import com.callelia.desktop.models.device.DeviceType
import com.callelia.desktop.utils.compareVersions
import java.nio.file.Files
import java.text.SimpleDateFormat
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class DeviceRulesTest {
    /**
     * Created when the class is instantiated and deleted in putBack; every camera made by device()
     * lives under it.
     */
    private val folder = Files.createTempDirectory("cameras").toFile()
    /**
     * Read once, before any test changes it, so putBack can restore it; null means the property
     * was unset.
     */
    private val country: String? = System.getProperty("user.country")

    @BeforeTest
    fun leaveDeveloperMode() {
        // Developer mode only has a toggle, so it is flipped just when on; the firmware test
        // relies on it starting off.
        if (SettingsManager.isDevMode.value) SettingsManager.toggleDevMode()
    }

    @AfterTest
    fun putBack() {
        // A test may have switched developer mode on, so it is turned off again for the tests that
        // follow.
        if (SettingsManager.isDevMode.value) SettingsManager.toggleDevMode()
        // System.setProperty rejects a null value, so an unset country has to be cleared instead.
        if (country == null) System.clearProperty("user.country") else System.setProperty("user.country", country)
        folder.deleteRecursively()
    }

    /** A camera of [config] in the temporary folder, as the scanner would make it. */
    private fun device(config: String): Device =
        TestCameras.device(TestCameras.camera(config, parent = folder, clips = emptyList()))

    @Test
    fun `the config is written back sorted, with its own line endings and line breaks after the last line`() {
        // CRLF file ending in an empty line: after VOLUME changes, MODEL is written before VOLUME,
        // and both CRLF pairs at the end survive.
        val crlf = device("VOLUME=1\r\nMODEL=FLY6 PRO\r\n\r\n")
        crlf.info.saveConfigValue(ConfigKeys.VOLUME, "2")
        crlf.saveConfig()
        assertEquals("MODEL=FLY6 PRO\r\nVOLUME=2\r\n\r\n", crlf.configFile.readText())

        // LF file with no final break: the new LOOP key lands first in sorted order, and no
        // trailing break is added.
        val lf = device("VOLUME=1\nMODEL=FLY6 PRO")
        lf.info.saveConfigValue(ConfigKeys.LOOP, "2")
        lf.saveConfig()
        assertEquals("LOOP=2\nMODEL=FLY6 PRO\nVOLUME=1", lf.configFile.readText())
    }

    @Test
    fun `the camera's clock is set only when TIMEFLAG is on`() {
        // With TIMEFLAG=0, syncTimeIfNeed leaves TIME unset.
        val off = device(TestCameras.config("FLY6 PRO", "F6P-OFF", "2.1.0", timeFlag = "0"))
        off.syncTimeIfNeed()
        assertNull(off.info.getConfigValue(ConfigKeys.TIME))

        val on = device(TestCameras.config("FLY6 PRO", "F6P-ON", "2.1.0", timeFlag = "1"))
        // Rounded down to a whole second, e.g. 1700000000123 ms becomes 1700000000000, so a time
        // parsed from a format without milliseconds is not below the lower bound.
        val before = System.currentTimeMillis() / 1000 * 1000
        on.syncTimeIfNeed()
        // Read from the file on disk rather than the device object, to prove the time was saved.
        val written = DeviceInfo.parseFileInfo(on.configFile).getConfigValue(ConfigKeys.TIME)!!
        // Parsed with the device type's own date format, the one the written value is expected to
        // use.
        val time = SimpleDateFormat(DeviceType.FLY6PRO.dateTimeFormat).parse(written).time
        assertTrue(time in before..System.currentTimeMillis())
    }

    @Test
    fun `capabilities are looked up by model and firmware version, else the first version's are used`() {
        // Exact model and version match: the map has LOOP, and fwMatchFailed stays false.
        val exact = device(TestCameras.config("FLY6 PRO", "F6P-CAP", "2.1.0")).info
        assertNotNull(ScannerManager.getDeviceCapability(exact, DeviceType.FLY6PRO)?.get("LOOP"))
        assertFalse(exact.fwMatchFailed)

        // 2.5.0 has no entry of its own, so fwMatchFailed is set and the first version's map is
        // used; that map has LIGHT but no LOOP.
        val unknown = device(TestCameras.config("FLY6 PRO", "F6P-NEW", "2.5.0")).info
        val fallback = ScannerManager.getDeviceCapability(unknown, DeviceType.FLY6PRO)
        assertTrue(unknown.fwMatchFailed)
        assertNotNull(fallback?.get("LIGHT"))
        assertNull(fallback?.get("LOOP"))

        // A version with a build suffix still counts as a match for this model.
        val gen3 = device(TestCameras.config("FLY6 CE GEN3", "F6G3", "1.0.2_240101")).info
        assertNotNull(ScannerManager.getDeviceCapability(gen3, DeviceType.FLY6CE3))
        assertFalse(gen3.fwMatchFailed)
        // The OTHER type gets no capability map at all.
        assertNull(ScannerManager.getDeviceCapability(gen3, DeviceType.OTHER))
    }

    @Test
    fun `the latest firmware is the beta in developer mode only, else the country's, else the default`() {
        // Four packages named model_kind_version, some with a _qualifier: a default DSP, an AU
        // regional DSP, a beta DSP, and a BLE package.
        val firmwareDir = Files.createTempDirectory("firmware").toFile()
        TestCameras.firmwareZip(firmwareDir, "FLY6PRO_dsp_2.2.0.zip", mapOf("FW.BIN" to "default"))
        TestCameras.firmwareZip(firmwareDir, "FLY6PRO_dsp_2.2.1_AU.zip", mapOf("FW.BIN" to "regional"))
        TestCameras.firmwareZip(firmwareDir, "FLY6PRO_dsp_2.3.0_beta.zip", mapOf("FW.BIN" to "beta"))
        TestCameras.firmwareZip(firmwareDir, "FLY6PRO_ble_1.0.4.zip", mapOf("BLE.BIN" to "ble"))
        val device = device(TestCameras.config("FLY6 PRO", "F6P-RULES", "2.2.0"))
        // The manifest is fetched once while the folder is served; the folder is deleted
        // afterwards, so every later check works from that fetched manifest.
        TestCameras.withFirmwareServer(firmwareDir) { runBlocking { FirmwareVersionsManager.getVersions() } }
        firmwareDir.deleteRecursively()

        // Resolves the latest firmware again for the current country and mode, and returns the DSP
        // version it picked.
        fun latest(): String? {
            FirmwareVersionsManager.checkLatestVersions(device)
            return device.firmwareVersion?.dspFwVer
        }
        // DE has no regional package, so the default 2.2.0 is picked; it equals the camera's own
        // version, so the camera counts as latest and no override applies.
        System.setProperty("user.country", "DE")
        assertEquals("2.2.0", latest())
        assertTrue(device.isLatestDSP)
        assertEquals("none", FirmwareVersionsManager.resolveLatestForType(DeviceType.FLY6PRO).overrideApplied)

        // Lower-case "au" still picks the AU package, so the country match ignores case; 2.2.1 is
        // above the camera's 2.2.0.
        System.setProperty("user.country", "au")
        assertEquals("2.2.1", latest())
        assertFalse(device.isLatestDSP)
        assertEquals("regional:AU", FirmwareVersionsManager.resolveLatestForType(DeviceType.FLY6PRO).overrideApplied)

        // Developer mode brings in the beta, and 2.3.0 wins over the regional 2.2.1.
        SettingsManager.toggleDevMode()
        assertEquals("2.3.0", latest())
        assertEquals("beta", FirmwareVersionsManager.resolveLatestForType(DeviceType.FLY6PRO).overrideApplied)
    }

    @Test
    fun `firmware versions compare by their numbers, without the camera's build suffix`() {
        // The part after the underscore is dropped from dspFwVer but kept in dspFwVerOriginal.
        val info = device(TestCameras.config("FLY6 PRO", "F6P-VER", "2.10.0_240501")).info
        assertEquals("2.10.0", info.dspFwVer)
        assertEquals("2.10.0_240501", info.dspFwVerOriginal)
        // Parts compare as numbers: 10 is above 9 in the second part, although "2.10" sorts below
        // "2.9" as text.
        assertTrue(compareVersions(info.dspFwVer, "2.9.1") > 0)
        // A missing part counts as zero, so 2.10 equals 2.10.0.
        assertEquals(0, compareVersions(info.dspFwVer, "2.10"))
        assertTrue(compareVersions(info.dspFwVer, "2.10.1") < 0)
    }
}
