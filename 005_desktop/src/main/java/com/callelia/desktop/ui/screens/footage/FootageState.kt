/*
 * Holds the footage screen's video list, loading flag, and current sort and filter choices. By
 * default it sorts by date ascending and uses an empty filter.
 */
package com.callelia.desktop.ui.screens.footage

import com.callelia.desktop.models.video.Video

data class FootageState(
    var videos: List<Video> = emptyList(),
    var isLoading: Boolean = false,
    var sortOption: FootageSortOption =
        FootageSortOption(
            type = FootageSortType.DATE,
            order = FootageSortOrder.ASCENDING,
        ),
    var filterOption: FootageFilterOption = FootageFilterOption()
)
