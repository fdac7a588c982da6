package com.callelia.desktop.ui.screens.footage

import com.alphicc.brick.Component
import kotlinx.coroutines.flow.FlowCollector

// Maps the children list to whether it has no "Video" child.
internal class NoVideoChildCollector(
    private val collector: FlowCollector<Boolean>
) : FlowCollector<List<Component>> {
    /**
     * True when no child has key "Video", including for an empty list.
     */
    override suspend fun emit(value: List<Component>) = collector.emit(value.none { it.key == "Video" })
}
