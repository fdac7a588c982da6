/*
 * Asks FFMpegUtils whether a GPU encoder is available, suspending during the check.
 */
package com.callelia.desktop.ui.screens.create_video.view_models

import com.callelia.desktop.utils.FFMpegUtils

private suspend fun gpuAvailable(): Boolean = FFMpegUtils.isGPUEncoderAvailable()
