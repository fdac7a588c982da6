/*
 * Stand-in for the navigation library com.alphicc.brick, which no registry here serves.
 * Only what the program calls is here: a screen as a key, a view-model factory, a destroy
 * callback and its content.
 */
package com.alphicc.brick

import androidx.compose.runtime.Composable
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

/**
 * One screen. [onCreate] builds its view model from the screen's message flow and the argument it
 * was added with; [onDestroy] and [content] get that view model in a [DataContainer].
 */
class Component<VM : Any>(
    val key: String,
    val onCreate: (channel: SharedFlow<Any>, argument: DataContainer) -> VM,
    val onDestroy: (DataContainer) -> Unit = {},
    val content: @Composable (DataContainer) -> Unit,
)

/** Holds one value: the argument a screen was added with, or its view model. */
class DataContainer(val rawData: Any?) {
    @Suppress("UNCHECKED_CAST")
    fun <T> get(): T = rawData as T
}
