/*
 * Holds one device's state and its key=value config file at path/configFileName. Config entries
 * live in info, and methods such as syncTimeIfNeed change them there. saveConfig then writes the
 * entries sorted by key, using the file's recorded line ending and trailing newline count, over
 * the existing file. On Windows the file's hidden attribute is cleared before the write and set
 * again afterwards. renameDevice rewrites path, so configFile follows the new name.
 */
package com.callelia.desktop.models.device

import com.callelia.desktop.utils.LineEnding
import com.callelia.desktop.utils.extensions.isBooleanTrue
import com.callelia.desktop.utils.extensions.isWindows
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class Device(
    var name: String,
    var path: String,
    val id: String,
    val isOnline: Boolean,
    var isLatestDSP: Boolean = true,
    var isLatestBLE: Boolean = true,
    var capability: JsonObject? = null,
    val info: DeviceInfo,
    val type: DeviceType,
    val fileSystem: DeviceFileSystemInfo,
    val configFileName: String,
    var firmwareVersion: DeviceFirmwareVersion? = null,
) {
    companion object {
        /**
         * Fixed sample instance built only from literal values; it reads nothing from a real
         * device.
         */
        val previewDevice = Device(
            name = "Fly6 PRO",
            path = "/path/to/device",
            id = "device123",
            isOnline = true,
            isLatestDSP = true,
            isLatestBLE = true,
            info = DeviceInfo(
                sn = "SN123456",
                dspFwVersion = "1.0.0",
                blewfVersion = "1.0.0",
                btfwVersion = "1.0.0",
                bttxtVersion = "1.0.0",
                fileConfigInfo = FileConfigInfo(),
                config = mutableListOf(),
                type = DeviceType.FLY6PRO
            ),
            type = DeviceType.FLY6PRO,
            fileSystem = DeviceFileSystemInfo(
                format = "Fat32",
                totalSpace = 5_000_000_000,
                usedSpace = 2_500_000_000,
                freeSpace = 1_000_000_000,
                usedPercent = 20.0
            ),
            configFileName = "config.txt"
        )
    }

    /**
     * Built again on each read, so it reflects the current path and configFileName after
     * renameDevice.
     */
    val configFile: File
        get() = File("$path/$configFileName")

    /**
     * Any exception, whether from attrib or from the write, is printed and swallowed, so callers
     * get no failure signal.
     */
    fun saveConfig() {
        try {
            val configFile = configFile
            //if hidden, change to visible
            if (configFile.exists() && configFile.isHidden && isWindows()) {
                val command = arrayOf("attrib", "-h", configFile.absolutePath)
                val ps = Runtime.getRuntime().exec(command)
                // Waiting for attrib to exit makes sure the attribute is cleared before the write
                // below.
                ps.waitFor()
            }

            // The file is only rewritten, never created; a missing file means nothing is saved.
            if (configFile.exists()) {
                val content = getConfigString()
                configFile.writeText(content)

                //set back to hidden
                if (isWindows()) {
                    // The +h flag is applied after every successful write, whether or not the file
                    // was hidden before.
                    val command = arrayOf("attrib", "+h", configFile.absolutePath)
                    val ps = Runtime.getRuntime().exec(command)
                    ps.waitFor()
                }
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    fun syncTimeIfNeed() {
        // Nothing happens when TIMEFLAG is absent or not a true value; otherwise the current time
        // is stored and the whole file is saved.
        info.getConfigValue(ConfigKeys.TIMEFLAG)?.let {
            if (it.isBooleanTrue()) {
                val datformater = SimpleDateFormat(type.dateTimeFormat, Locale.getDefault())
                // The text is formatted with the device type's pattern and then upper-cased, so a
                // lowercase am/pm marker becomes AM/PM.
                val dateTime = datformater.format(System.currentTimeMillis()).uppercase(Locale.getDefault())
                info.saveConfigValue(ConfigKeys.TIME, dateTime)
                saveConfig()
            }
        }
    }

    fun getLight(id: Int): Boolean {
        return try {
            // The id picks one character of the LIGHT value; an id out of range throws and yields
            // false, and a missing value becomes the string "null".
            info.getConfigValue(ConfigKeys.LIGHT)?.toCharArray()?.get(id).toString().isBooleanTrue()
        } catch (ex: Exception) {
            ex.printStackTrace()
            false
        }
    }

    private fun getConfigString(): String {
        // Example: entries b=2 and a=1 become "a=1\nb=2" before line-ending processing.
        return info.config.sortedBy { it.key }.joinToString(separator = "\n") { element ->
            "${element.key}=${element.value}"
        }.processConfigString()
    }

    private fun String.processConfigString(): String {
        var result = this

        val splitString = if (info.fileConfigInfo.lineEnding == LineEnding.CRLF) "\r\n" else "\n"
        if (info.fileConfigInfo.lineEnding == LineEnding.CRLF) {
            // Lines are joined with "\n" first, so CRLF files get every separator widened here.
            result = result.replace("\n", "\r\n")
        }

        // Example: CRLF with trailingNewlineCount 2 appends "\r\n\r\n", and a count of 0 appends
        // nothing.
        result += splitString.repeat(info.fileConfigInfo.trailingNewlineCount)
        return result
    }

    fun renameDevice(name: String) {
        // An empty name is ignored and leaves both name and path unchanged.
        if (name.isNotEmpty()) {
            val preName = this.name
            // Every occurrence of the old name in path is replaced, not just the last segment.
            this.path = this.path.replace(preName, name)
            this.name = name
        }
    }
}
