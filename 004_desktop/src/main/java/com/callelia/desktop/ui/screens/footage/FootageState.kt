/*
 * Holds one snapshot of footage screen data: loaded videos and photos, a loading flag, the media
 * type shown, and the chosen sort and filter.
 */
package com.callelia.desktop.ui.screens.footage

import com.callelia.desktop.models.photo.Photo
import com.callelia.desktop.models.video.Video

/**
 * By default the lists are empty, videos are shown, sorting is by date ascending, and the filter
 * has default settings.
 */
data class FootageState(
    var videos: List<Video> = listOf(),
    var photos: List<Photo> = listOf(),
    var isLoading: Boolean = false,
    var mediaType: FootageMediaType = FootageMediaType.VIDEO,
    var sortOption: FootageSortOption = FootageSortOption(FootageSortType.DATE, FootageSortOrder.ASCENDING),
    var filterOption: FootageFilterOption = FootageFilterOption()
)
