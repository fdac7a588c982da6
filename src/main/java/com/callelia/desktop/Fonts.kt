/*
 * Composable accessors for the app's four bundled fonts. Each one loads its TTF from FONT_DIR and
 * is remembered, so a family is built once per composition place instead of on every
 * recomposition.
 */
package com.callelia.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.platform.Font

private const val FONT_DIR = "composeResources/com.callelia.desktop.generated.resources/font"

@Composable
fun lightFont(): FontFamily = remember { FontFamily(Font("$FONT_DIR/light.ttf", FontWeight.Light)) }

@Composable
fun regularFont(): FontFamily = remember { FontFamily(Font("$FONT_DIR/regular.ttf", FontWeight.Normal)) }

@Composable
fun mediumFont(): FontFamily = remember { FontFamily(Font("$FONT_DIR/medium.ttf", FontWeight.Medium)) }

@Composable
fun monoSpaceFont(): FontFamily = remember { FontFamily(Font("$FONT_DIR/monospace.ttf", FontWeight.Normal)) }
