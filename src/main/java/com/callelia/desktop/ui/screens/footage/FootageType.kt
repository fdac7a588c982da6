/*
 * Names two footage kinds, DEVICE and SAVED_VIDEOS, with no attached behavior.
 */
package com.callelia.desktop.ui.screens.footage

enum class FootageType {
  DEVICE,
  SAVED_VIDEOS
}
