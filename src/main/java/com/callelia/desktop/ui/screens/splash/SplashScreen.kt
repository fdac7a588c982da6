/*
 * Draws a centered 96 dp logo and asks the view model to open the main screen as soon as the
 * splash is composed.
 */
package com.callelia.desktop.ui.screens.splash

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.callelia.desktop.generated.resources.Res
import com.callelia.desktop.generated.resources.logo_icon
import org.jetbrains.compose.resources.painterResource

/** Shown while the root router starts; hands over to the main screen once it is on screen. */
@Composable
fun SplashScreen(viewModel: SplashScreenViewModel) {
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Image(painter = painterResource(Res.drawable.logo_icon), contentDescription = null, modifier = Modifier.size(96.dp))
    }
    // Keyed on Unit, so openMainScreen runs once each time the splash enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) {
        viewModel.openMainScreen()
    }
}
