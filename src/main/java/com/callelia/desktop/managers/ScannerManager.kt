/*
 * Finds mounted volumes that hold a camera config file and builds a Device for each one. It saves
 * these devices into the cached list and reports them to a single listener. Roots come from
 * File.listRoots on Windows and from the entries under /Volumes elsewhere. Each device's
 * capabilities are looked up in a capabilities JSON by device type and firmware version, and a
 * valid cached copy of that JSON is used before the bundled resource. Scans and monitoring run on
 * IO coroutines, and a listener must be set before a scan for its results to be delivered.
 */
package com.callelia.desktop.managers

import com.callelia.desktop.models.device.Device
import com.callelia.desktop.models.device.DeviceFileSystemInfo
import com.callelia.desktop.models.device.DeviceInfo
import com.callelia.desktop.models.device.DeviceType
import com.callelia.desktop.utils.FileUtils
import com.callelia.desktop.utils.extensions.isWindows

import java.io.File

import javax.swing.filechooser.FileSystemView

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

@Suppress("detekt:LongMethod", "detekt:ComplexMethod", "detekt:NestedBlockDepth")
object ScannerManager {

    /**
     * startMonitoring cancels the job held here before it launches a new one, so an old monitor is
     * not left running beside the new one.
     */
    private var monitoringJob: Job? = null
    private var listener: ScannerListener? = null

    fun setListener(listener: ScannerListener?) {
        this.listener = listener
    }

    fun scanConnectedFlashDrives() {
        CoroutineScope(Dispatchers.IO).launch {
            scanConnectedFlashDrivesTask()
        }
    }

    /**
     * Lists the volumes that hold a camera config file, tells the listener, and adds them to the
     * cached devices (devices_v11.json), where the cameras seen before stay.
     */
    @Synchronized
    private fun scanConnectedFlashDrivesTask() {
        val devices = getRootContent().mapNotNull { root ->
            val configFile = File(root, DeviceInfo.CONFIG_FILE_NAME)
            if (configFile.isFile) createDevice(root, configFile) else null
        }
        val serializer = ListSerializer(Device.serializer())
        val seenBefore = DataBaseManager.loadFromCache(DataBaseManager.DEVICES, serializer).orEmpty()
        // Devices found in this scan come first, followed by cached devices whose id was not
        // found. For example, a scan finding A and B with cache B and C saves A, fresh B, then the
        // stored C.
        DataBaseManager.saveToCache(DataBaseManager.DEVICES, devices + seenBefore.filter { old -> devices.none { it.id == old.id } }, serializer)
        // The listener receives only the devices found in this scan, not the merged list.
        listener?.didDevicesScanned(devices)
    }

    private fun getRootContent(): Array<File> {
        return if (isWindows()) {
            File.listRoots()
        } else {
            // If /Volumes is missing or cannot be listed, list() returns null and the scan finds
            // no devices.
            val root = File("/Volumes")
            root.list()?.map {
                File(root.absolutePath + "/" + it)
            }?.toTypedArray() ?: arrayOf()
        }
    }

    private fun createDevice(root: File, configFile: File): Device {
        val fileInfo = DeviceInfo.parseFileInfo(configFile)
        val deviceType = fileInfo.deviceType
        val fileSystemView = FileSystemView.getFileSystemView()
        val systemDisplayName = fileSystemView.getSystemDisplayName(root)

        // Cuts the name at the last '(', so "FLY6 (E:)" becomes "FLY6 " with its trailing space.
        // This trimmed name is used only on Windows.
        val lastIndex = systemDisplayName.lastIndexOf('(')
        val name = if (lastIndex != -1) {
            systemDisplayName.substring(0, lastIndex)
        } else {
            systemDisplayName
        }

        val fs = getDeviceFileSystemInfo(root)
        // A FLY6CEGEN2 gets FLY6CE capabilities and is also stored with the FLY6CE type.
        val flySupportedSettings: JsonObject? = if (deviceType == DeviceType.FLY6CEGEN2) {
            getDeviceCapability(fileInfo, DeviceType.FLY6CE)
        } else {
            getDeviceCapability(fileInfo, deviceType)
        }

        @Suppress("UNCHECKED_CAST")
        AnalyticsManager.trackEvent(
            AnalyticEvent.DEVICE_CONNECTED,
            fileInfo.toHashMap().toMutableMap() as HashMap<String, String>
        )
        return Device(
            name = if(isWindows()) name else systemDisplayName,
            path = root.absolutePath,
            id = fileInfo.serial,
            isOnline = true,
            capability = flySupportedSettings,
            info = fileInfo,
            type = if (deviceType == DeviceType.FLY6CEGEN2) DeviceType.FLY6CE else deviceType,
            fileSystem = fs,
            configFileName = configFile.name
        )
    }

    private fun getDeviceFileSystemInfo(root: File): DeviceFileSystemInfo {
        val fsType = formatFsType(FileUtils.getFileSystemType(root.absolutePath))
        val totalSpace = root.totalSpace
        val freeSpace = root.freeSpace

        val freeSystemSpace = FileUtils.calculateLockedFilesSize(root.absolutePath)
        // Gives the share of total space taken by locked files, so 2 GB locked on a 32 GB volume
        // gives 6.25. A totalSpace of 0 gives NaN or Infinity.
        val percentage = (freeSystemSpace.toDouble() / totalSpace.toDouble()) * 100

        return DeviceFileSystemInfo(fsType, totalSpace, freeSpace, freeSystemSpace, percentage)
    }

    /**
     * Turns the platform's file-system names into display forms, and any other name passes through
     * unchanged.
     */
    private fun formatFsType(fileSystemType: String): String {
        return when (fileSystemType) {
            "ntfs" -> "NTFS"
            "msdos", "Fat32", "fat32" -> "FAT32"
            "exfat" -> "exFAT"
            else -> fileSystemType
        }
    }

    /**
     * Returns the supported_settings object for the given type and firmware version, or null when
     * the JSON holds no match.
     */
    fun getDeviceCapability(info: DeviceInfo, deviceType: DeviceType): JsonObject? {
        // The resources property must be set, because File(null) throws NullPointerException.
        val appRes = System.getProperty("compose.application.resources.dir")
        val appResDirectory = File(appRes)
        val defaultFilePath = appResDirectory.resolve("fly_capabilities.json").path
        val cacheFile = FileUtils.getDeviceCapabilitiesFile()

        var filePath = defaultFilePath
        var content: String? = null
        // Prefer the cached capabilities file when it holds valid JSON
        if (cacheFile.exists()) {
            try {
                val cachedContent = FileUtils.readFileAsString(cacheFile.path)
                // The cached file is decoded here only to check it; the parsed result is thrown
                // away and the text is parsed again below.
                Json.decodeFromString<JsonObject>(cachedContent)
                content = cachedContent
                filePath = cacheFile.path
            } catch (e: Exception) {
                println("Invalid JSON in cached file: ${e.message}")
            }
        }

        if (content == null) {
            content = FileUtils.readFileAsString(filePath)
        }

        // Empty content gives null. The bundled file is not checked first, so malformed JSON in it
        // throws here.
        if (content.isNotEmpty()) {
            val deviceCapabilities = Json.decodeFromString<JsonObject>(content)
            // FLY6CE3 is found under the key "Fly6 GEN3", and every other type is found under its
            // title.
            val newDeviceType = if (deviceType == DeviceType.FLY6CE3) "Fly6 GEN3" else deviceType.title
            val deviceSettings = deviceCapabilities[newDeviceType] as? JsonObject
            // The key is "v" plus the DSP firmware version, so 1.2 becomes "v1.2". FLY12SPORT and
            // FLY6PRO use the original version field instead.
            val ver = when (deviceType) {
                DeviceType.FLY6CE3 -> "v${info.dspFwVer}"
                DeviceType.FLY12SPORT, DeviceType.FLY6PRO -> "v${info.dspFwVerOriginal}"
                else -> "v${info.dspFwVer}"
            }
            var firmwareCapability = deviceSettings?.get(ver) as? JsonObject
            // When the exact version is missing, the type's first entry is used and fwMatchFailed
            // is set on info. That info object becomes the Device's info in createDevice.
            if (firmwareCapability == null && deviceSettings != null && deviceSettings.entries.isNotEmpty()) {
                println("firmwareCapability is null, trying first entry")
                info.fwMatchFailed = true
                firmwareCapability = deviceSettings[deviceSettings.entries.first().key] as? JsonObject
            }
            // Gives null if the chosen entry lacks supported_settings or that value is not an
            // object.
            return firmwareCapability?.get("supported_settings") as? JsonObject
        }

        return null
    }

    fun startMonitoring() {
        println("Start monitoring")
        monitoringJob?.cancel()
        monitoringJob = CoroutineScope(Dispatchers.IO).launch {
            monitorConnectedDrives()
        }
    }

    fun stopMonitoring() {
        println("Stop monitoring")
        // The cancelled job stays in monitoringJob, and cancelling it again later does nothing.
        monitoringJob?.cancel()
    }
}
