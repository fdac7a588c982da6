/*
 * Turns a sort type and order into a comparator and returns sorted copies of video or photo lists.
 * Videos compare by name or last-frame time, and photos by name or creation time; in both, date
 * ascending puts the newest first.
 */
package com.callelia.desktop.ui.screens.footage

import com.callelia.desktop.models.photo.Photo
import com.callelia.desktop.models.video.Video

data class FootageSortOption(var type: FootageSortType, var order: FootageSortOrder) {

  fun sortVideos(videos: List<Video>): List<Video> {
    val comparator =
        when (type) {
          FootageSortType.NAME ->
              Comparator<Video> { first, second ->
                when (order) {
                  // Plain String comparison is case-sensitive, so "B" sorts before "a".
                  FootageSortOrder.ASCENDING -> first.name.compareTo(second.name)
                  FootageSortOrder.DESCENDING -> second.name.compareTo(first.name)
                }
              }
          FootageSortType.DATE ->
              Comparator<Video> { first, second ->
                // Ascending date order lists the newest recordings first.
                when (order) {
                  FootageSortOrder.ASCENDING ->
                      second.metadata.lastFrameInMillis.compareTo(first.metadata.lastFrameInMillis)
                  FootageSortOrder.DESCENDING ->
                      first.metadata.lastFrameInMillis.compareTo(second.metadata.lastFrameInMillis)
                }
              }
        }
    // sortedWith is stable and returns a new list, so videos with equal keys keep their input
    // order; e.g. lastFrame times 100, 300, 200 sorted date ascending give 300, 200, 100.
    return videos.sortedWith(comparator)
  }

  /** Photos in the same order rules as [sortVideos]: by name, or by date with ascending newest first. */
  fun sortPhotos(photos: List<Photo>): List<Photo> {
    val comparator =
        when (type) {
          FootageSortType.NAME -> compareBy<Photo> { it.name }
          FootageSortType.DATE -> compareByDescending<Photo> { it.createdInMillis }
        }
    return photos.sortedWith(if (order == FootageSortOrder.ASCENDING) comparator else comparator.reversed())
  }
}
