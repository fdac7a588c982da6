/*
 * Runs a firmware update screen for one device: it downloads the DSP firmware archive, unzips it
 * onto the device's storage, shows instructions, and then infers when the update is done by
 * polling for the device's config file. Progress lives in one `StateFlow` of
 * `DeviceUpdateProgress` that the UI observes. The download callback, an IO unzip coroutine, a
 * delayed `FLY6CE3` job and a once-a-second polling loop all write to it. In `BLE_INFO` mode it
 * only shows instructions and never polls. `onDestroy` stops the polling and sends an analytics
 * event with the before, target and after versions.
 */
package com.callelia.desktop.ui.screens.devices.detail.firmware

import com.alphicc.brick.TreeRouter
import com.callelia.desktop.AppFileLogger
import com.callelia.desktop.generated.resources.Res
import com.callelia.desktop.generated.resources.ble_update_message
import com.callelia.desktop.generated.resources.start_update_message
import com.callelia.desktop.generated.resources.start_update_message_f6g3_1
import com.callelia.desktop.generated.resources.start_update_message_f6g3_2
import com.callelia.desktop.managers.AnalyticEvent
import com.callelia.desktop.managers.AnalyticsManager
import com.callelia.desktop.managers.AnalyticsProfile
import com.callelia.desktop.models.device.Device
import com.callelia.desktop.models.device.DeviceInfo
import com.callelia.desktop.models.device.DeviceType
import com.callelia.desktop.ui.screens.app_update.UpdateStatus
import com.callelia.desktop.utils.DownloadUtils
import com.callelia.desktop.utils.FileUnzip
import com.callelia.desktop.utils.FileUtils
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class DeviceFirmwareViewModel(
    private val router: TreeRouter,
    private var updateListener: DeviceFirmwareUpdateListener,
    var device: Device,
    val mode: FirmwareUpdateMode = FirmwareUpdateMode.DSP
) {

    /**
     * Only source of screen state, written from several threads. Most writes read the current
     * value and `copy` it, so each write keeps the fields it does not set.
     */
    private val _deviceUpdateProgress = MutableStateFlow(DeviceUpdateProgress())
    val deviceUpdateProgress: StateFlow<DeviceUpdateProgress> = _deviceUpdateProgress
    private val downloadUtils = DownloadUtils()

    private val viewModelScope = CoroutineScope(Dispatchers.Default)

    /**
     * Lazy, so the path is derived from `device.type` at first use. The same `File` is then shared
     * by `startUpdate`, `processUpdate` and `cancelUpdate`.
     */
    private val downloadFile by lazy { FileUtils.getDeviceUpdateFile(device.type.name) }
    private var deviceCheckJob: Job? = null
    /**
     * Read on each pass of the polling loop; clearing it ends the loop after its current sleep.
     */
    private var isDeviceChecking: Boolean = true
    /**
     * Starts true, so the first poll that misses the config file counts as a disconnect.
     * `onDeviceConnected` and `onDeviceDisconnected` act only when this flag flips.
     */
    private var isDeviceOnline: Boolean = true

    // Firmware versions before the update and the target versions of the
    // available firmware. After the update completes the device config is
    // re-parsed to collect the actual post-update versions for the analytics event.
    private val fromDspFwVer: String = device.info.dspFwVerOriginal
    private val fromBleFwVer: String = device.info.bleFwVerOriginal
    private val targetDspFwVer: String? = device.firmwareVersion?.dspFwVer
    private val targetBleFwVer: String? = device.firmwareVersion?.bleFwVer
    private var postUpdateDspFwVer: String? = null
    private var postUpdateBleFwVer: String? = null

    init {
        // BLE Info mode: simply show instructions, no download/unzip/disconnect detection
        if (mode == FirmwareUpdateMode.BLE_INFO) {
            _deviceUpdateProgress.value = DeviceUpdateProgress(
                state = DeviceUpdateState.SHOW_INSTRUCTIONS,
                message = Res.string.ble_update_message
            )
            // Polling is never started here, and nothing reads this flag in this mode.
            isDeviceChecking = false
        } else {
            subscribeToDeviceChanged()
        }
    }

    fun onDestroy() {
        isDeviceChecking = false
        // Sent whenever the screen is destroyed, whatever the outcome. Its status is the state at
        // that moment, for example `DOWNLOAD` if the user leaves mid-download.
        AnalyticsManager.trackEvent(AnalyticEvent.DEVICE_FIRMWARE_UPDATE, buildFirmwareUpdateEventParams())
        // If the update completed, bump the per-profile counters and
        // record the time of the last firmware update.
        if (deviceUpdateProgress.value.state == DeviceUpdateState.UPDATE_FINISHED) {
            AnalyticsProfile.incrementProfile("firmwareUpdates")
            AnalyticsProfile.touch("lastFirmwareUpdateAt")
        }
        // Cancels the poller at once instead of waiting for the loop to check `isDeviceChecking`
        // again. The job is null in `BLE_INFO` mode.
        deviceCheckJob?.cancel()
    }

    /**
     * A missing target becomes "unknown". Post-update keys are added only if
     * `capturePostUpdateFirmwareVersions` succeeded, and a match key only if the target is also
     * known. For example, target "2.1" and actual "2.1" gives "true".
     */
    private fun buildFirmwareUpdateEventParams(): HashMap<String, String> {
        val params = hashMapOf<String, String>(
            "status" to deviceUpdateProgress.value.state.name,
            "mode" to mode.name,
            "deviceType" to device.type.name,
            "deviceName" to device.name,
            "serial" to device.info.serial,
            "fromDspFwVer" to fromDspFwVer,
            "fromBleFwVer" to fromBleFwVer,
            "targetDspFwVer" to (targetDspFwVer ?: "unknown"),
            "targetBleFwVer" to (targetBleFwVer ?: "unknown")
        )
        postUpdateDspFwVer?.let { actual ->
            params["postUpdateDspFwVer"] = actual
            targetDspFwVer?.let {
                params["dspUpdateMatchedTarget"] = (actual == targetDspFwVer).toString()
            }
        }
        postUpdateBleFwVer?.let { actual ->
            params["postUpdateBleFwVer"] = actual
            targetBleFwVer?.let {
                params["bleUpdateMatchedTarget"] = (actual == targetBleFwVer).toString()
            }
        }
        return params
    }

    fun onBackClicked() {
        updateListener.didCloseFirmwareUpdate()
        router.backChild()
    }

    fun cancelUpdate() {
        // The cancel callback is empty, so navigation below does not wait for the cancel to
        // finish.
        downloadUtils.cancelDownload {

        }

        // The partial archive is cleared in the background while the screen closes right away.
        viewModelScope.launch {
            FileUtils.clearData(downloadFile)
        }

        updateListener.didCloseFirmwareUpdate()
        router.backChild()
    }

    fun finishButtonClick() {
        updateListener.didCloseFirmwareUpdate()
        router.backChild()
    }

    fun startUpdate() {
        // Should not be called in BLE_INFO mode - that mode just shows instructions
        if (mode == FirmwareUpdateMode.BLE_INFO) return

        // Without a download link the call returns before any state change, so the screen keeps
        // its current state.
        val dspLink = device.firmwareVersion?.dspLink ?: return

        // Set before downloading so that `onDeviceDisconnected` ignores unplugs while the file is
        // fetched.
        _deviceUpdateProgress.value = DeviceUpdateProgress(state = DeviceUpdateState.DOWNLOAD)
        if (downloadFile.exists()) {
            downloadFile.delete()
        }

        // Non-final download updates only refresh the `download` field and leave `state` as
        // `DOWNLOAD`. A successful finish hands off to unzipping.
        downloadUtils.startDownload(dspLink, downloadFile) { downloadState ->
            if (downloadState.isSuccessFinished()) {
                processUpdate()
            } else {
                _deviceUpdateProgress.value = _deviceUpdateProgress.value.copy(
                    download = downloadState
                )
            }
        }
    }

    private fun subscribeToDeviceChanged() {
        // No device monitoring needed in BLE_INFO mode
        if (mode == FirmwareUpdateMode.BLE_INFO) return

        // Runs in its own scope, not `viewModelScope`, so it is stopped only through
        // `deviceCheckJob` or the flag.
        deviceCheckJob = CoroutineScope(Dispatchers.Default).launch {
            while (isDeviceChecking) {
                // The first check happens one second after construction.
                delay(1000)
                val configFilePath = File(device.path, device.configFileName)
                // The config file being present is the only signal that the device is connected.
                val isOnline = configFilePath.exists()
                if (isOnline) {
                    onDeviceConnected()
                } else {
                    onDeviceDisconnected()
                }
            }
        }
    }

    private fun onDeviceConnected() {
        // Normally the update counts as finished when the device returns while in
        // `UPDATE_IN_PROGRESS`. For `FLY6CE3`, the delayed job in `onDeviceDisconnected` switches
        // back to `SHOW_INSTRUCTIONS`, so a return in that state counts too.
        val isUpdateFinished =
            (_deviceUpdateProgress.value.state == DeviceUpdateState.UPDATE_IN_PROGRESS)
                    || (device.type == DeviceType.FLY6CE3
                    && _deviceUpdateProgress.value.state == DeviceUpdateState.SHOW_INSTRUCTIONS)
        // Example: the state is `SHOW_INSTRUCTIONS` and one poll misses the file, so
        // `isDeviceOnline` becomes false and the state becomes `UPDATE_IN_PROGRESS`. The next poll
        // that finds the file records the versions and sets `UPDATE_FINISHED`.
        if (!isDeviceOnline && isUpdateFinished) {
            capturePostUpdateFirmwareVersions()
            _deviceUpdateProgress.value =
                DeviceUpdateProgress(state = DeviceUpdateState.UPDATE_FINISHED)
        }
        // Back online, so a later unplug is seen again (after the update, it closes the screen).
        isDeviceOnline = true
    }

    /**
     * Failures are only logged and the post-update versions stay null, so the analytics event
     * simply omits those keys.
     */
    private fun capturePostUpdateFirmwareVersions() {
        try {
            val configFile = File(device.path, device.configFileName)
            if (!configFile.exists()) return
            val freshInfo = DeviceInfo.parseFileInfo(configFile)
            postUpdateDspFwVer = freshInfo.dspFwVerOriginal
            postUpdateBleFwVer = freshInfo.bleFwVerOriginal
        } catch (ex: Exception) {
            AppFileLogger.log("Failed to re-parse device config after FW update: $ex")
        }
    }

    private fun onDeviceDisconnected() {
        // Acts once per online-to-offline change; later polls with the device still absent do
        // nothing.
        if (isDeviceOnline) {
            val updateStep = _deviceUpdateProgress.value.state
            // do not stop download progress when device disconnected, keep progress in background
            if (updateStep == DeviceUpdateState.DOWNLOAD || updateStep == DeviceUpdateState.UNZIP) {
                return
            }
            isDeviceOnline = false

            // After `UPDATE_FINISHED`, the next unplug closes the screen through the same path as
            // the finish button.
            if (updateStep == DeviceUpdateState.UPDATE_FINISHED) {
                // no need ui update any
                finishButtonClick()
            } else if (updateStep == DeviceUpdateState.NONE) {
                // no update in progress, cancel and close the sheet
                cancelUpdate()
            } else if (updateStep == DeviceUpdateState.SHOW_INSTRUCTIONS) {
                // From `SHOW_INSTRUCTIONS`, unplugging is taken as the start of flashing. In
                // `ERROR` or `UPDATE_IN_PROGRESS`, the only effect is that `isDeviceOnline` is
                // cleared.
                _deviceUpdateProgress.value = DeviceUpdateProgress(
                    state = DeviceUpdateState.UPDATE_IN_PROGRESS
                )
                // `FLY6CE3` has a second step. After 1.5 s the state returns to
                // `SHOW_INSTRUCTIONS` with the second message, and `onDeviceConnected` accepts a
                // reconnect in that state.
                if (device.type == DeviceType.FLY6CE3) {
                    viewModelScope.launch {
                        delay(1500)
                        _deviceUpdateProgress.value = _deviceUpdateProgress.value.copy(
                            state = DeviceUpdateState.SHOW_INSTRUCTIONS,
                            message = Res.string.start_update_message_f6g3_2
                        )
                    }
                }
            }
        }
    }

    private fun processUpdate() {
        // Set synchronously, before the IO work, so unplugs during extraction are ignored.
        _deviceUpdateProgress.value = _deviceUpdateProgress.value.copy(
            state = DeviceUpdateState.UNZIP,
            status = UpdateStatus.InProgress
        )

        viewModelScope.launch(Dispatchers.IO) {
            try {
                val zipFile = downloadFile
                // `FLY6PRO` archives go into an `ota` folder under the device root; other types go
                // into the root itself.
                val outputDir = if (device.type == DeviceType.FLY6PRO) {
                    File(device.path).resolve("ota")
                } else {
                    File(device.path)
                }

                FileUnzip.unzip(zipFile, outputDir)

                // The archive is deleted only after a successful unzip. On failure it stays until
                // the next `startUpdate` or `cancelUpdate`.
                FileUtils.clearData(downloadFile)
                _deviceUpdateProgress.value = _deviceUpdateProgress.value.copy(
                    state = DeviceUpdateState.SHOW_INSTRUCTIONS,
                    message = if (device.type == DeviceType.FLY6CE3) Res.string.start_update_message_f6g3_1
                    else Res.string.start_update_message
                )

                // The listener is called after the instructions state is published.
                updateListener.didStartFirmwareUpdate()
            } catch (e: Exception) {
                // Any unzip or cleanup failure ends in `ERROR`, with the exception message shown,
                // or its `toString` when the message is null.
                _deviceUpdateProgress.value = _deviceUpdateProgress.value.copy(
                    state = DeviceUpdateState.ERROR,
                    status = UpdateStatus.Error(e.message ?: e.toString())
                )
                e.printStackTrace()
            }
        }
    }
}
