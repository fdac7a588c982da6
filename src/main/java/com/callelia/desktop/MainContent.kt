/*
 * Fills the window with the background color and draws the root router's components; changes of
 * screen happen on router, not here.
 */
package com.callelia.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.alphicc.brick.ComponentsContainer

/** The root of the window: whatever screen is on top of the root [router]. */
@Composable
fun MainContent() {
    Box(modifier = Modifier.fillMaxSize().background(Colors.Background)) {
        ComponentsContainer(router)
    }
}
