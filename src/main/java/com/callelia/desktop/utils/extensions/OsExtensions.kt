/*
 * Identifies the running operating system once, from the lowercased os.name property.
 */
package com.callelia.desktop.utils.extensions

private val osName: String = System.getProperty("os.name").orEmpty().lowercase()

fun isWindows(): Boolean = osName.startsWith("windows")

fun isMacOs(): Boolean = osName.startsWith("mac")
