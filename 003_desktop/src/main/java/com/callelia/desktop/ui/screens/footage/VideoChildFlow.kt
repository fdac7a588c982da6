package com.callelia.desktop.ui.screens.footage

import com.alphicc.brick.Component
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Projects a children list flow to whether no "Video" child is present.
internal class VideoChildFlow(
    private val source: Flow<List<Component>>
) : Flow<Boolean> {
    /**
     * Each collect re-collects source and emits one Boolean per list, keeping repeated values.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) =
        source.collect(NoVideoChildCollector(collector))
}
