/*
 * Fixed ARGB colors shared by the screens; Background fills the window's root.
 */
package com.callelia.desktop

import androidx.compose.ui.graphics.Color

object Colors {
    val CalleliaRed = Color(0xFFFF3010)
    val Yellow = Color(0xFFFFD400)
    val Background = Color(0xFF1B232A)
    val Surface = Color(0xFF26313A)
    val Selected = Color(0xFF3A4854)
    val TextSecondary = Color(0xFFB0BAC2)
}
