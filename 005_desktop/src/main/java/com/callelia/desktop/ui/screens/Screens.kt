/*
 * Defines every navigable screen of the desktop app as a named component and keeps a shared "video
 * being edited" state. Each factory casts the navigation argument's rawData to the type its view
 * model needs: a TreeRouter for most screens, or DeviceScreenParams for the device detail screen.
 * A wrong type throws. Every screen except Splash and Main also gets a destroy lambda, which reads
 * the view model back from rawData and calls its onDestroy.
 */
package com.callelia.desktop.ui.screens

import com.alphicc.brick.Component
import com.alphicc.brick.TreeRouter
import com.callelia.desktop.models.video.Video
import com.callelia.desktop.ui.screens.create_video.CreateVideoScreen
import com.callelia.desktop.ui.screens.create_video.view_models.CreateVideoViewModel
import com.callelia.desktop.ui.screens.devices.detail.DeviceScreen
import com.callelia.desktop.ui.screens.devices.detail.DeviceViewModel
import com.callelia.desktop.ui.screens.devices.list.DevicesViewModel
import com.callelia.desktop.ui.screens.main.MainScreenViewModel
import com.callelia.desktop.ui.screens.saved_videos.SavedVideosScreenViewModel
import com.callelia.desktop.ui.screens.settings.SettingsScreenViewModel
import com.callelia.desktop.ui.screens.splash.SplashScreenViewModel

import kotlin.random.Random

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

object Screens {
    /**
     * The mutable flow stays private, so only editVideo(video) can change it; callers observe the
     * read-only editVideo.
     */
    private val _editVideo = MutableStateFlow<Video?>(null)
    val editVideo: StateFlow<Video?> = _editVideo

    // Publishes a copy of the video with a fresh random non-negative id
    fun editVideo(video: Video?) {
        // A null argument clears the state. The new id comes from 0 to Long.MAX_VALUE - 1, so
        // passing the same video twice still yields two copies that are almost surely unequal, and
        // the StateFlow emits both times instead of dropping the second as a duplicate.
        _editVideo.value = video?.copy(
            id = Random.nextLong(0L, Long.MAX_VALUE)
        )
    }

    /**
     * Each Component takes a name, a factory that builds the view model from the argument's raw
     * data, an optional destroy callback and the content. A wrong raw data type throws instead of
     * building a half-initialised screen.
     */
    val splashScreen: Component<SplashScreenViewModel> = Component(
        "Splash",
        { _, argument ->
            val rawRouter = (argument.rawData as? TreeRouter) ?: throw IllegalArgumentException("Argument type incorrect")
            // The splash view model receives only the router.
            SplashScreenViewModel(rawRouter)
        }
    ) { dc, _ -> SplashScreenContent(dc) }

    /**
     * Both factory parameters are ignored, so Main accepts any argument. It has no destroy lambda,
     * so no cleanup runs for it.
     */
    val mainScreen: Component<MainScreenViewModel> = Component(
        "Main",
        { _, _ -> MainScreenViewModel() }
    ) { dc, _ -> MainScreenContent(dc) }

    val devicesScreen: Component<DevicesViewModel> = Component(
        "Devices",
        { channel, argument ->
            val rawRouter = (argument.rawData as? TreeRouter) ?: throw IllegalArgumentException("Argument type incorrect")
            // This is the only factory that passes its first parameter, channel, on to the view
            // model.
            DevicesViewModel(rawRouter, channel)
        },
        { dc ->
            (dc.rawData as? DevicesViewModel)?.let {
                // The elvis operator throws when rawData is not a DevicesViewModel, so a missed
                // cleanup fails loudly instead of being skipped.
                it.onDestroy()
            } ?: throw IllegalArgumentException("Argument type incorrect")
        }
    ) { dc, _ -> DevicesContent(dc) }

    val createVideoScreen: Component<CreateVideoViewModel> = Component(
        "CreateVideo",
        { _, argument ->
            val rawRouter = (argument.rawData as? TreeRouter) ?: throw IllegalArgumentException("Argument type incorrect")
            CreateVideoViewModel(rawRouter)
        },
        { dc ->
            (dc.rawData as? CreateVideoViewModel)?.let {
                it.onDestroy()
            } ?: throw IllegalArgumentException("Argument type incorrect")
        }
    ) { dc, _ ->
        val vm = (dc.rawData as? CreateVideoViewModel) ?: throw IllegalArgumentException("Argument type incorrect")
        // This content lambda casts rawData to the view model itself and hands the typed value to
        // the screen, while most others pass the raw first parameter straight through.
        CreateVideoScreen(vm)
    }

    val savedVideosScreen: Component<SavedVideosScreenViewModel> = Component(
        "SavedVideos",
        { _, argument ->
            val rawRouter = (argument.rawData as? TreeRouter) ?: throw IllegalArgumentException("Argument type incorrect")
            SavedVideosScreenViewModel(rawRouter)
        },
        { dc ->
            (dc.rawData as? SavedVideosScreenViewModel)?.let {
                it.onDestroy()
            } ?: throw IllegalArgumentException("Argument type incorrect")
        }
    ) { dc, _ -> SavedVideosContent(dc) }

    val settingsScreen: Component<SettingsScreenViewModel> = Component(
        "Settings",
        { _, argument ->
            val rawRouter = (argument.rawData as? TreeRouter) ?: throw IllegalArgumentException("Argument type incorrect")
            SettingsScreenViewModel(rawRouter)
        },
        { dc ->
            (dc.rawData as? SettingsScreenViewModel)?.let {
                it.onDestroy()
            } ?: throw IllegalArgumentException("Argument type incorrect")
        }
    ) { dc, _ -> SettingsScreenContent(dc) }

    val deviceScreen: Component<DeviceViewModel> = Component(
        "Device",
        { _, argument ->
            val params = (argument.rawData as? DeviceViewModel.DeviceScreenParams) ?: throw IllegalArgumentException("Argument type incorrect")
            // The device screen needs a router and a device together, so both travel bundled in
            // DeviceScreenParams. A bare TreeRouter here throws.
            DeviceViewModel(params.router, params.device)
        },
        { dc ->
            (dc.rawData as? DeviceViewModel)?.let {
                it.onDestroy()
            } ?: throw IllegalArgumentException("Argument type incorrect")
        }
    ) { dc, _ ->
        val vm = (dc.rawData as? DeviceViewModel) ?: throw IllegalArgumentException("Argument type incorrect")
        // This repeats the cast used for CreateVideo, so DeviceScreen receives a typed
        // DeviceViewModel.
        DeviceScreen(vm)
    }
}
