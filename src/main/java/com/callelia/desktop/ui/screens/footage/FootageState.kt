/*
 * Holds the footage screen's media lists, loading flag and display settings in one data class,
 * with defaults for an empty, idle screen sorted by date in ascending order.
 */
package com.callelia.desktop.ui.screens.footage

import com.callelia.desktop.managers.IOProgress
import com.callelia.desktop.models.photo.Photo
import com.callelia.desktop.models.video.Video

/**
 * gridSize defaults to 3, and this class sets no bounds on it; syncProgress stays null until
 * progress is set.
 */
data class FootageState(
    var videos: List<Video> = emptyList(),
    var photos: List<Photo> = emptyList(),
    var isLoading: Boolean = false,
    var mediaType: FootageMediaType = FootageMediaType.VIDEO,
    var sortOption: FootageSortOption = FootageSortOption(FootageSortType.DATE, FootageSortOrder.ASCENDING),
    var filterOption: FootageFilterOption = FootageFilterOption(),
    var viewMode: FootageViewMode = FootageViewMode.THUMBNAIL_DETAILS,
    var gridSize: Int = 3,
    var syncProgress: IOProgress? = null,
    var recentlyViewedVideos: List<Video> = emptyList(),
    var stravaCalendar: StravaCalendarState = StravaCalendarState(),
)
