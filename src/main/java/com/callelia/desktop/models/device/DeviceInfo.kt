/*
 * Reads the camera's config file into a mutable list of key/value items, and copies the identity
 * keys into fields when the file is parsed. getConfigValue and saveConfigValue read and edit only
 * that list. Changing the SERIAL or firmware lines therefore leaves sn, the version fields and
 * toHashMap as they were read. The line ending and trailing breaks are recorded next to the list.
 */
package com.callelia.desktop.models.device

import com.callelia.desktop.utils.LineEnding
import java.io.File
import kotlinx.serialization.Serializable

/** One `KEY=value` line of the camera's config file. */
@Serializable
data class DeviceConfigItem(
    val key: String,
    var value: String,
)

/**
 * What the camera's config file says: its identity ([sn], the firmware versions, [type]) and all
 * its lines in [config], which [Device.saveConfig] writes back.
 */
@Serializable
data class DeviceInfo(
    val sn: String,
    val dspFwVersion: String,
    val blewfVersion: String,
    val btfwVersion: String,
    val bttxtVersion: String,
    val fileConfigInfo: FileConfigInfo,
    val config: MutableList<DeviceConfigItem>,
    val type: DeviceType,
) {
    /** Set when the capabilities file has no entry for this firmware version and another was used. */
    var fwMatchFailed: Boolean = false

    val serial: String
        get() = sn

    val deviceType: DeviceType
        get() = type

    /** The DSP firmware version as the camera writes it. */
    val dspFwVerOriginal: String
        get() = dspFwVersion

    /** The BLE firmware version as the camera writes it. */
    val bleFwVerOriginal: String
        get() = blewfVersion

    /** The DSP firmware version number, without what the camera writes after it. */
    val dspFwVer: String
        get() = versionNumber(dspFwVersion)

    /** The BLE firmware version number, without what the camera writes after it. */
    val bleFwVer: String
        get() = versionNumber(blewfVersion)

    /**
     * Null when no line has the key. When a key appears twice, the first line wins.
     */
    fun getConfigValue(key: ConfigKeys): String? = config.itemOf(key)?.value

    /** Sets the value of [key], adding the line when the file has none. */
    fun saveConfigValue(key: ConfigKeys, value: String) {
        // Only the first matching line is changed, so a later duplicate keeps its old value.
        val item = config.itemOf(key)
        if (item != null) {
            item.value = value
        } else {
            // A new key is appended at the end of config.
            config.add(DeviceConfigItem(key.name, value))
        }
    }

    /** The camera's identity, for analytics. */
    fun toHashMap(): Map<String, String> = mapOf(
        "serial" to sn,
        "type" to type.title,
        "dspFwVersion" to dspFwVersion,
        "bleFwVersion" to blewfVersion,
        "btFwVersion" to btfwVersion,
        "btTxtVersion" to bttxtVersion,
    )

    companion object {
        /** The name of the config file at the root of the camera. */
        const val CONFIG_FILE_NAME = "config.txt"

        /**
         * The leading version number of a firmware version ("2.1.0" of "2.1.0_240501"): a build
         * suffix would otherwise count as one more part in compareVersions. A value that does not
         * start with a number is kept as it is.
         */
        private fun versionNumber(version: String): String =
            Regex("^\\d+(\\.\\d+)*").find(version.trim())?.value ?: version.trim()

        /**
         * Reads a config file of `KEY=value` lines (see [ConfigKeys]); lines without "=" are
         * dropped. Its line ending and the number of line breaks after its last line are kept in
         * [fileConfigInfo], so that it can be written back the same way.
         */
        fun parseFileInfo(configFile: File): DeviceInfo {
            // readText decodes the whole file as UTF-8.
            val text = configFile.readText()
            // CRLF is checked first because any text with CRLF also contains LF. A text with no
            // break at all is UNKNOWN.
            val lineEnding = when {
                "\r\n" in text -> LineEnding.CRLF
                "\n" in text -> LineEnding.LF
                else -> LineEnding.UNKNOWN
            }
            // LF and UNKNOWN both count breaks as one character.
            val lineBreak = if (lineEnding == LineEnding.CRLF) "\r\n" else "\n"
            // The tail left after stripping, divided by the break length, gives the count. For
            // example, "A=1\r\n\r\n" leaves 4 characters, which gives 2 under CRLF.
            val trailingNewlineCount = text.substring(text.trimEnd('\r', '\n').length).length / lineBreak.length
            // lines() splits on CR, LF and CRLF alike. The text is cut at the first '=' and both
            // sides are trimmed. So "LOOP = 2" gives LOOP and "2", and a value may itself contain
            // '='.
            val config = text.lines()
                .filter { '=' in it }
                .map { DeviceConfigItem(it.substringBefore('=').trim(), it.substringAfter('=').trim()) }
                .toMutableList()

            // A missing identity key becomes an empty string, not null.
            fun value(key: ConfigKeys) = config.itemOf(key)?.value.orEmpty()
            val model = value(ConfigKeys.MODEL)
            // A model that matches no title exactly, including an empty one, becomes OTHER.
            return DeviceInfo(
                sn = value(ConfigKeys.SERIAL),
                dspFwVersion = value(ConfigKeys.DSPFW),
                blewfVersion = value(ConfigKeys.BLEFW),
                btfwVersion = value(ConfigKeys.BTFW),
                bttxtVersion = value(ConfigKeys.BTTXT),
                fileConfigInfo = FileConfigInfo(lineEnding, trailingNewlineCount),
                config = config,
                type = DeviceType.entries.firstOrNull { it.title == model } ?: DeviceType.OTHER,
            )
        }
    }
}

/**
 * Keys are compared with the enum constant's name case-sensitively, so "serial" does not match
 * SERIAL.
 */
private fun List<DeviceConfigItem>.itemOf(key: ConfigKeys): DeviceConfigItem? = firstOrNull { it.key == key.name }
