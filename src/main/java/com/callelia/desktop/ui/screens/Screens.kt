/*
 * Defines the app's screens as Brick components, each pairing a view model factory with its
 * composable content, and for most screens a destroy hook that calls the view model's onDestroy.
 * Most factories read a TreeRouter from the component argument, while the device and share screens
 * read a params object that carries the router along with other inputs. The singleton also holds
 * app-wide StateFlows for edit and open-tab requests; the public functions publish to them and
 * collectors read the read-only views.
 */
package com.callelia.desktop.ui.screens

import com.alphicc.brick.Component
import com.alphicc.brick.TreeRouter
import com.callelia.desktop.ui.screens.create_video.CreateVideoScreen
import com.callelia.desktop.ui.screens.create_video.view_models.CreateVideoViewModel
import com.callelia.desktop.models.video.Video
import com.callelia.desktop.ui.screens.devices.detail.DeviceScreen
import com.callelia.desktop.ui.screens.devices.detail.DeviceViewModel
import com.callelia.desktop.ui.screens.devices.list.DevicesScreen
import com.callelia.desktop.ui.screens.devices.list.DevicesViewModel
import com.callelia.desktop.ui.screens.main.MainScreen
import com.callelia.desktop.ui.screens.main.MainScreenViewModel
import com.callelia.desktop.ui.screens.saved_videos.SavedVideosScreen
import com.callelia.desktop.ui.screens.saved_videos.SavedVideosScreenViewModel
import com.callelia.desktop.ui.screens.settings.SettingsScreen
import com.callelia.desktop.ui.screens.settings.SettingsScreenViewModel
import com.callelia.desktop.ui.screens.share.ShareVideoScreen
import com.callelia.desktop.ui.screens.share.ShareVideoViewModel
import com.callelia.desktop.ui.screens.splash.SplashScreen
import com.callelia.desktop.ui.screens.splash.SplashScreenViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlin.random.Random

/**
 * A single object, so the request flows below are shared by every caller in the process.
 */
object Screens {
    /**
     * A null sourceScreen is the default when the caller gives no originating screen.
     */
    data class EditVideoRequest(
        val video: Video,
        val startInTrimming: Boolean = false,
        val sourceScreen: Screen? = null,
    )

    data class EditVideosRequest(
        val videos: List<Video>,
        val sourceScreen: Screen? = null,
    )

    /**
     * A StateFlow skips a value equal to its current one, so requestId keeps two requests for the
     * same screen from comparing equal as data classes.
     */
    data class OpenTabRequest(
        val screen: Screen,
        val requestId: Long,
    )

    /**
     * The argument must hold a TreeRouter; with no onDestroy, nothing is cleaned up when this
     * component leaves the tree.
     */
    val splashScreen = Component(
        "Splash",
        onCreate = { _, argument ->
            val router = argument.get<TreeRouter>()

            SplashScreenViewModel(router)
        },
        content = { SplashScreen(it.get()) },
    )

    /**
     * Reads nothing from the argument and has no destroy hook.
     */
    val mainScreen = Component(
        "Main",
        onCreate = { _, _ ->
            MainScreenViewModel()
        },
        content = { MainScreen(it.get()) },
    )

    /**
     * Unlike the other factories, this one also hands the channel from onCreate to the view model.
     */
    val devicesScreen = Component(
        "Devices",
        onCreate = { channel, argument ->
            val router = argument.get<TreeRouter>()

            DevicesViewModel(router, channel)
        },
        onDestroy = { it.get<DevicesViewModel>().onDestroy() },
        content = { DevicesScreen(it.get()) },
    )

    val createVideoScreen = Component(
        "CreateVideo",
        onCreate = { _, argument ->
            val router = argument.get<TreeRouter>()

            CreateVideoViewModel(router)
        },
        onDestroy = { it.get<CreateVideoViewModel>().onDestroy() },
        content = { CreateVideoScreen(it.get()) },
    )

    val savedVideosScreen = Component(
        "SavedVideos",
        onCreate = { _, argument ->
            val router = argument.get<TreeRouter>()

            SavedVideosScreenViewModel(router)
        },
        onDestroy = { it.get<SavedVideosScreenViewModel>().onDestroy() },
        content = { SavedVideosScreen(it.get()) },
    )

    val settingsScreen = Component(
        "Settings",
        onCreate = { _, argument ->
            val router = argument.get<TreeRouter>()

            SettingsScreenViewModel(router)
        },
        onDestroy = { it.get<SettingsScreenViewModel>().onDestroy() },
        content = { SettingsScreen(it.get()) },
    )

    /**
     * The argument must hold DeviceScreenParams, whose router, device and videosManager are passed
     * straight to the view model.
     */
    val deviceScreen = Component(
        "Device",
        onCreate = { _, argument ->
            val arguments = argument.get<DeviceViewModel.DeviceScreenParams>()

            DeviceViewModel(arguments.router, arguments.device, arguments.videosManager)
        },
        onDestroy = { it.get<DeviceViewModel>().onDestroy() },
        content = { DeviceScreen(it.get()) },
    )

    /**
     * The share screen, pushed on the main router over the player or the editor; the argument must
     * carry ShareVideoScreenParams.
     */
    val shareVideoScreen = Component(
        "ShareVideo",
        onCreate = { _, argument ->
            val param = argument.get<ShareVideoViewModel.ShareVideoScreenParams>()

            ShareVideoViewModel(
                router = param.router,
                video = param.video,
                shareOption = param.shareOption,
                viewModelListener = param.viewModelListener
            )
        },
        onDestroy = { it.get<ShareVideoViewModel>().onDestroy() },
        content = { ShareVideoScreen(it.get()) },
    )

    /**
     * Null means no pending request; only editVideo writes this flow.
     */
    private val _editVideo = MutableStateFlow<EditVideoRequest?>(null)
    val editVideo: StateFlow<EditVideoRequest?> = _editVideo

    private val _editVideos = MutableStateFlow<EditVideosRequest?>(null)
    val editVideos: StateFlow<EditVideosRequest?> = _editVideos

    // Each request gets fresh random ids so a repeated request is still a new value for the flow
    fun editVideo(video: Video?, startInTrimming: Boolean = false, sourceScreen: Screen? = null) {
        // A null video sets the flow back to null. Otherwise the request holds a copy whose id is
        // replaced, drawn from 0 up to but not including Long.MAX_VALUE, so it no longer matches
        // the caller's id.
        _editVideo.value = video?.copy(id = Random.nextLong(0, Long.MAX_VALUE))?.let { item ->
            EditVideoRequest(item, startInTrimming, sourceScreen)
        }
    }

    fun editVideos(videos: List<Video>, sourceScreen: Screen? = null) {
        // An empty list leaves the previous request in place rather than clearing it.
        if (videos.isEmpty()) return
        // Every video gets its own random id, so the copies in one request differ in id even when
        // the inputs shared one.
        val items = videos.map { it.copy(id = Random.nextLong(0, Long.MAX_VALUE)) }
        _editVideos.value = EditVideosRequest(items, sourceScreen)
    }

    /**
     * Null until the first openTab call; nothing here resets it.
     */
    private val _openTab = MutableStateFlow<OpenTabRequest?>(null)
    val openTab: StateFlow<OpenTabRequest?> = _openTab

    fun openTab(screen: Screen) {
        // The random id makes each call a new value, so asking again for the tab already requested
        // is still emitted.
        _openTab.value = OpenTabRequest(screen, Random.nextLong(0, Long.MAX_VALUE))
    }
}
