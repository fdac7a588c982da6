/*
 * Defines the four bumper frames as composable lambdas, each filling its scene with one generated
 * drawable resource. BumperFrameRenderer collects them into a list and renders each one into its
 * own off-screen scene at the export's size. These lambdas therefore decide how the image sits in
 * that frame.
 */
package com.callelia.desktop.utils.compose

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import com.callelia.desktop.generated.resources.Res
import com.callelia.desktop.generated.resources.bumper_frame_1
import com.callelia.desktop.generated.resources.bumper_frame_2
import com.callelia.desktop.generated.resources.bumper_frame_3
import com.callelia.desktop.generated.resources.bumper_frame_4
import org.jetbrains.compose.resources.painterResource

/**
 * Draws bumper frame 1 over the whole available area. Fit keeps the image's aspect ratio, so it
 * may leave empty bands rather than crop. A null contentDescription makes accessibility services
 * skip the image.
 */
internal val bumperFrame1: @Composable () -> Unit = @Composable {
    Image(
        painter = painterResource(Res.drawable.bumper_frame_1),
        contentDescription = null,
        modifier = Modifier.fillMaxSize(),
        contentScale = ContentScale.Fit
    )
}

/**
 * Identical to bumperFrame1 apart from the drawable, so all four frames share size and scaling.
 */
internal val bumperFrame2: @Composable () -> Unit = @Composable {
    Image(
        painter = painterResource(Res.drawable.bumper_frame_2),
        contentDescription = null,
        modifier = Modifier.fillMaxSize(),
        contentScale = ContentScale.Fit
    )
}

/**
 * Third frame. Like the others it is a value rather than a function, so it can be passed straight
 * in as an ImageComposeScene's content.
 */
internal val bumperFrame3: @Composable () -> Unit = @Composable {
    Image(
        painter = painterResource(Res.drawable.bumper_frame_3),
        contentDescription = null,
        modifier = Modifier.fillMaxSize(),
        contentScale = ContentScale.Fit
    )
}

/**
 * Last frame, rendered to bumper_frame_4.png. A new frame is rendered only once it is also added
 * to BumperFrameRenderer's list.
 */
internal val bumperFrame4: @Composable () -> Unit = @Composable {
    Image(
        painter = painterResource(Res.drawable.bumper_frame_4),
        contentDescription = null,
        modifier = Modifier.fillMaxSize(),
        contentScale = ContentScale.Fit
    )
}
