package com.callelia.desktop.ui.screens.create_video.view_models

// CreateVideoViewModel's sharing (issue 11), kept here until the share screens are brought in.
class CreateVideoViewModel {
    fun shareResultVideo(option: ShareOption) {
        if (option == ShareOption.YOUTUBE) {
            if (AuthManager.isYoutubeLoggedIn) {
                continueShareVideo(option)
            } else {
                // Sign-in runs in its own scope, not viewModelScope. A failed sign-in ends
                // silently without sharing.
                CoroutineScope(Dispatchers.IO).launch {
                    val isSuccessfulSignIn = AuthManager.launchSignInWithYouTube()
                    if (isSuccessfulSignIn) {
                        continueShareVideo(option)
                    }
                }
            }
        } else if (option == ShareOption.UP_RIDE) {
            continueShareVideo(option)
        }
    }

    /**
     * Does nothing until the exporter holds a result video. The current top screen of the main
     * router is popped before the share screen is pushed.
     */
    private fun continueShareVideo(option: ShareOption) {
        ffMpegVideoExporter.value.resultVideo?.copy()?.let {
            mainRouter.backChild()
            shareVideo(it, option)
        }
    }

    /**
     * Double-click and keyboard input on the player stay off while the share screen is open.
     * sharedScreenClosed turns them back on when this view model is notified.
     */
    private fun shareVideo(video: Video, option: ShareOption) {
        controller.enableDoubleClick = false
        controller.enableKeyboardClick = false
        val shareScreen = Component(
            name = "ShareVideo",
            factory = { _, data ->
                val args = data.rawData
                when (args) {
                    is TreeRouter -> {
                        // This view model is passed as the listener, so it receives
                        // sharedScreenClosed.
                        ShareVideoViewModel(args, video, option, this)
                    }

                    else -> {
                        throw IllegalArgumentException("Argument type incorrect")
                    }
                }
            }, onRemove = { data ->
                when (val rawData = data.rawData) {
                    is ShareVideoViewModel -> {
                        rawData.onDestroy()
                    }

                    else -> {
                        throw IllegalArgumentException("Argument type incorrect")
                    }
                }
            },
            transitionAnimation = { SlideTransition() }
        )
        // The router itself is the params, which is why the factory only accepts a TreeRouter.
        mainRouter.addChild(
            component = shareScreen,
            params = mainRouter
        )
    }
}
