/*
 * Holds the state of one camera's screen and carries out what the user does there. Every setting
 * change goes through the device's info into its config file, and then stateOf rebuilds
 * DeviceState from the device, so the screen shows what was saved. Renames run on an IO scope and
 * swap in a renamed copy of the device. Firmware updates open a child screen that reports back
 * through the listener methods: these flip isFirmwareUpdating, and once that screen closes the
 * config is read again. onDestroy stops the footage view model and cancels any rename still
 * running.
 */
package com.callelia.desktop.ui.screens.devices.detail

import com.alphicc.brick.Component
import com.alphicc.brick.TreeRouter
import com.callelia.desktop.managers.AnalyticEvent
import com.callelia.desktop.managers.AnalyticsManager
import com.callelia.desktop.managers.FirmwareVersionsManager
import com.callelia.desktop.managers.ScannerManager
import com.callelia.desktop.managers.VideosManager
import com.callelia.desktop.models.device.ConfigKeys
import com.callelia.desktop.models.device.Device
import com.callelia.desktop.models.device.DeviceInfo
import com.callelia.desktop.ui.screens.devices.detail.firmware.DeviceFirmwareScreen
import com.callelia.desktop.ui.screens.devices.detail.firmware.DeviceFirmwareUpdateListener
import com.callelia.desktop.ui.screens.devices.detail.firmware.DeviceFirmwareViewModel
import com.callelia.desktop.ui.screens.devices.detail.firmware.FirmwareUpdateMode
import com.callelia.desktop.ui.screens.footage.FootageType
import com.callelia.desktop.ui.screens.footage.FootageViewModel
import com.callelia.desktop.utils.CommandUtils
import com.callelia.desktop.utils.extensions.isMacOs
import com.callelia.desktop.utils.extensions.isWindows
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * One camera: its footage (read by the [VideosManager] the Devices tab made for it), its info and
 * storage, its firmware state and its settings, which are written to its config file at once.
 */
class DeviceViewModel(
    private val router: TreeRouter,
    device: Device,
    videosManager: VideosManager,
) : DeviceFirmwareUpdateListener {

    /**
     * This is the bundle the router passes to the device screen's component. The videosManager is
     * the one DevicesViewModel keeps for this camera's path, so the footage shown here and the
     * list's counts come from the same manager.
     */
    data class DeviceScreenParams(
        val router: TreeRouter,
        val device: Device,
        val videosManager: VideosManager,
    )

    /**
     * It is reassigned with a copy on rename and after a firmware update. Setting changes are
     * instead written through its info object in place.
     */
    var device: Device = device
        private set

    /** True from the moment the firmware is on the camera until the update screen closes. */
    @Volatile
    var isFirmwareUpdating: Boolean = false
        private set

    /**
     * It is created once, from the path the camera had when the screen opened.
     */
    val footageViewModel = FootageViewModel(router, device.path, FootageType.DEVICE, videosManager)

    /**
     * The first state is built from the device passed in, before any setting is changed.
     */
    private val _state = MutableStateFlow(stateOf(device))
    val state: StateFlow<DeviceState> = _state

    /**
     * It uses the IO dispatcher because renames block on external commands or file renames. The
     * SupervisorJob keeps one failed rename from cancelling the scope.
     */
    private val viewModelScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun onDestroy() {
        footageViewModel.onDestroy()
        viewModelScope.cancel()
    }

    fun onBackClicked() {
        router.backChild()
    }

    /**
     * The order is save, then track, then republish. The state is rebuilt from the device, so it
     * must come after saveConfigValue. The value is stored as given; for LIGHT it is the whole
     * on/off string, not a single character.
     */
    fun changeSetting(key: ConfigKeys, value: String) {
        device.info.saveConfigValue(key, value)
        device.saveConfig()
        AnalyticsManager.trackEvent(AnalyticEvent.DEVICE_SETTINGS_CHANGE, hashMapOf("setting" to key.name, "value" to value))
        _state.value = stateOf(device)
    }

    /** Switches the light mode [id] on or off. */
    fun toggleLight(id: Int) {
        // The stored string is padded with '0' so that index id exists. For example, a stored "10"
        // with id 3 becomes "1000". The character at id is then set to the opposite of
        // device.getLight(id): if that is false, the result is "1001". No other character changes.
        val lights = device.info.getConfigValue(ConfigKeys.LIGHT).orEmpty().padEnd(id + 1, '0')
        changeSetting(ConfigKeys.LIGHT, lights.replaceRange(id, id + 1, if (device.getLight(id)) "0" else "1"))
    }

    /** Writes the default of every setting the capabilities give one for. */
    fun resetSettings() {
        // It iterates the published settings, not the capability JSON, so only keys that
        // settingsOf found are reset. Settings without a default keep their value. A single
        // saveConfig afterwards writes all of them at once.
        _state.value.settings.forEach { setting ->
            setting.default?.let { device.info.saveConfigValue(setting.key, it) }
        }
        device.saveConfig()
        AnalyticsManager.trackEvent(AnalyticEvent.DEVICE_SETTINGS_RESET, hashMapOf("deviceType" to device.type.name))
        _state.value = stateOf(device)
    }

    /**
     * Renames the camera's volume: with diskutil on macOS, label on Windows, and elsewhere by
     * renaming its folder. Where that moves the camera to another path, the screen goes back to
     * the list, which finds it there; a folder that could not be renamed (a volume of that name is
     * there) keeps its name, and the footage's error message says so.
     */
    fun renameDevice(name: String) {
        val root = File(device.path)
        // The target folder sits beside the old root. A root without a parent uses itself as the
        // parent.
        val renamedRoot = File(root.parentFile ?: root, name)
        viewModelScope.launch {
            var renamed = true
            when {
                // On macOS, success is judged afterwards by whether a folder with the new name now
                // exists beside the old root.
                isMacOs() -> CommandUtils.executeCommand(listOf("diskutil", "rename", root.path, name))
                // Trailing backslashes are trimmed, so a root of "E:\" is passed as "E:".
                isWindows() -> CommandUtils.executeCommand(listOf("cmd", "/c", "label", root.path.trimEnd('\\'), name))
                else -> renamed = root.renameTo(renamedRoot)
            }
            // A volume label does not change a Windows drive letter, so the folder check is
            // skipped there. On other systems the renamed folder must exist.
            if (renamed && (isWindows() || renamedRoot.isDirectory)) {
                // Renamed on a copy: the Devices tab's own must keep its old path to see it go.
                device = device.copy().apply { renameDevice(name) }
                _state.value = stateOf(device)
                // The path is compared with the root captured before the rename. If the renamed
                // copy's path differs, the screen goes back so the list can show the camera under
                // its new path.
                if (device.path != root.path) router.backChild()
            } else {
                // The failure is reported through the footage view model's error flow, not through
                // DeviceState.
                footageViewModel._errorMessage.value = "The camera could not be renamed to $name."
            }
        }
    }

    /**
     * This view model is passed as the listener, along with the device as it is at this moment.
     */
    fun openFirmwareUpdate(mode: FirmwareUpdateMode) {
        val screen = Component(
            key = "FirmwareUpdate",
            onCreate = { _, _ -> DeviceFirmwareViewModel(router, this, device, mode) },
            onDestroy = { it.get<DeviceFirmwareViewModel>().onDestroy() },
            content = { DeviceFirmwareScreen(it.get()) },
        )
        router.addChild(screen)
    }

    override fun didStartFirmwareUpdate() {
        // This flag is set while the camera is gone. It lets DevicesViewModel.closeDeviceScreen
        // leave this screen open when the scanner reports the camera as removed.
        isFirmwareUpdating = true
    }

    /** After an update the camera has its new firmware, so its config is read again. */
    override fun didCloseFirmwareUpdate() {
        isFirmwareUpdating = false
        // If the camera has not been mounted again, its config cannot be read, so the old device
        // and state stay.
        if (device.configFile.exists()) {
            val info = DeviceInfo.parseFileInfo(device.configFile)
            // The capability is derived again from the new info and the type, so the settings list
            // follows the new firmware. The version check then runs on the new copy before it is
            // published.
            device = device.copy(info = info, capability = ScannerManager.getDeviceCapability(info, device.type))
            FirmwareVersionsManager.checkLatestVersions(device)
            _state.value = stateOf(device)
        }
    }

    /**
     * Config entries become a map. If two entries share a key, associate keeps the last one.
     */
    private fun stateOf(device: Device) = DeviceState(
        name = device.name,
        config = device.info.config.associate { it.key to it.value },
        settings = settingsOf(device.capability),
        isLatestDSP = device.isLatestDSP,
        isLatestBLE = device.isLatestBLE,
        latestFirmware = device.firmwareVersion,
    )

    /**
     * The settings in the camera's capabilities ("supported_settings"), in the order of
     * [ConfigKeys]: each `{"title": …, "options": […], "default": …}`.
     */
    private fun settingsOf(capability: JsonObject?): List<DeviceSetting> =
        ConfigKeys.entries.mapNotNull { key ->
            val setting = capability?.get(key.name) as? JsonObject ?: return@mapNotNull null
            // A missing or non-primitive title falls back to the key's name. Non-primitive options
            // are skipped, and a missing options array gives an empty list. A default that is not
            // a primitive gives null, so reset leaves that setting alone.
            DeviceSetting(
                key = key,
                title = (setting["title"] as? JsonPrimitive)?.content ?: key.name,
                options = (setting["options"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.content }.orEmpty(),
                default = (setting["default"] as? JsonPrimitive)?.content,
            )
        }
}
