/*
 * Logs at construction whether the VLC player path is enabled according to Constants.USE_VLC, and
 * adds the main screen to the tree router when openMainScreen is called.
 */
package com.callelia.desktop.ui.screens.splash

import com.alphicc.brick.TreeRouter
import com.callelia.desktop.Constants
import com.callelia.desktop.ui.screens.Screens

class SplashScreenViewModel(private val treeRouter: TreeRouter) {

    init {
        println("USE_VLC: ${Constants.USE_VLC}")
        if (Constants.USE_VLC) {
            println("VLC library found, using VLC video player")
        } else {
            println("VLC library not found or disabled, falling back to JavaFX video player")
        }
    }

    fun openMainScreen() {
        treeRouter.addComponent(Screens.mainScreen)
    }

}
