/*
 * Drives the update screen. startUpdate begins one download into the app update file and feeds
 * each reported DownloadState into the state flow. On success, installUpdate writes preferences
 * for the main screen and then launches the platform's installer. The state moves from empty to
 * downloading to InProgress or Error, and startUpdate replaces it wholesale, which is how a retry
 * starts clean. onDestroy is meant to run when the screen goes away, since declineUpdate leaves
 * the download untouched.
 */
package com.callelia.desktop.ui.screens.app_update

import com.alphicc.brick.TreeRouter
import com.callelia.desktop.managers.AppVersionInfo
import com.callelia.desktop.managers.SettingsManager
import com.callelia.desktop.ui.screens.main.MainScreenViewModel
import com.callelia.desktop.utils.DownloadState
import com.callelia.desktop.utils.DownloadUtils
import com.callelia.desktop.utils.FileUtils
import com.callelia.desktop.utils.extensions.isMacOs
import com.callelia.desktop.utils.extensions.isWindows
import com.callelia.desktop.utils.win.AppUpdaterWin
import java.io.File
import java.util.prefs.Preferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** The prompt for a newer app version: accepting downloads the installer and starts it. */
class ApplicationUpdateViewModel(
    private val router: TreeRouter,
    val appVersionInfo: AppVersionInfo,
) {
    /** The installer's download while it runs; then the install step, or what went wrong. */
    data class ApplicationUpdateState(
        val download: DownloadState? = null,
        val status: UpdateStatus? = null,
    )

    private val _state = MutableStateFlow(ApplicationUpdateState())
    val state: StateFlow<ApplicationUpdateState> = _state

    /**
     * Read once when the view model is built, so it is the version running now. installUpdate
     * stores it on Windows.
     */
    val currentVersion: String = SettingsManager.getVersion()

    private val downloadUtils = DownloadUtils()

    /** Downloads the installer to [FileUtils.appUpdateFile], then hands it to the system. */
    fun startUpdate() {
        val installerFile = FileUtils.appUpdateFile
        // The fresh state carries the announced size as totalBytes, so the screen has a total
        // before the first progress report. It also clears any earlier error.
        _state.value = ApplicationUpdateState(download = DownloadState(totalBytes = appVersionInfo.fileSize))
        downloadUtils.startDownload(appVersionInfo.link, installerFile) { downloadState ->
            val error = downloadState.error
            // The cases are checked in this order, so success wins over an error. A report that is
            // neither only replaces download and keeps the status, which is null while the
            // download runs.
            when {
                downloadState.isSuccessFinished() -> installUpdate(installerFile, downloadState)
                error != null -> _state.value = ApplicationUpdateState(download = downloadState, status = UpdateStatus.Error(error))
                else -> _state.value = _state.value.copy(download = downloadState)
            }
        }
    }

    fun declineUpdate() {
        // Only leaves the screen; it does not stop or remove the download.
        router.backChild()
    }

    fun onDestroy() {
        // A download still under way stops with the screen, and its part file is removed.
        downloadUtils.cancelDownload {
            FileUtils.clearData(FileUtils.appUpdateFile)
        }
    }

    /**
     * Records the pending update the way MainScreenViewModel's init reads it, so that the next
     * start shows the success dialog once, then starts the installer: on Windows the MSI through
     * [AppUpdaterWin], which closes the app; on macOS the package opens in the system installer.
     * Other systems have no installer, and the update ends with the download.
     */
    private fun installUpdate(installerFile: File, downloadState: DownloadState) {
        // The node is named after MainScreenViewModel's class, so the main screen reads these keys
        // from the same place.
        val prefs: Preferences = Preferences.userRoot().node(MainScreenViewModel::class.java.name)
        if (isWindows()) {
            // Windows keeps the version that runs now; the next start compares it with its own.
            prefs.put(MainScreenViewModel.APP_UPDATE_SUCCESS_KEY, currentVersion)
        } else {
            // On other systems the same key holds a flag instead of a version.
            prefs.putBoolean(MainScreenViewModel.APP_UPDATE_SUCCESS_KEY, true)
        }
        prefs.putBoolean(MainScreenViewModel.DID_ACCEPT_UPDATE, true)
        // sync writes the values to the backing store now, before the installer starts. On Windows
        // the installer closes the app right after this.
        prefs.sync()
        _state.value = ApplicationUpdateState(download = downloadState, status = UpdateStatus.InProgress)
        // There is no branch for other systems: the state already says InProgress, and the file
        // stays where it was downloaded.
        when {
            isWindows() -> AppUpdaterWin(installerFile.absolutePath).launchUpdate()
            isMacOs() -> ProcessBuilder("open", installerFile.absolutePath).start()
        }
    }
}
