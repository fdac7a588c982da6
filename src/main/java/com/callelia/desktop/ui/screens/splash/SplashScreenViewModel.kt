/*
 * Gives the splash screen one action, adding the main screen component to the injected TreeRouter.
 */
package com.callelia.desktop.ui.screens.splash

import com.alphicc.brick.TreeRouter
import com.callelia.desktop.ui.screens.Screens

class SplashScreenViewModel(private val treeRouter: TreeRouter) {

    fun openMainScreen() {
        treeRouter.addComponent(Screens.mainScreen)
    }
}
