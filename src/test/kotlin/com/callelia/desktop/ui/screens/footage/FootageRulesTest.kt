/*
 * Checks footage rules that need no files: how photos are sorted and filtered, and how the number
 * of incidents awaiting review is worked out from two maps of path to reviewed flag plus the paths
 * reviewed this session.
 */
package com.callelia.desktop.ui.screens.footage

import com.callelia.desktop.managers.IncidentsReviewStore
import com.callelia.desktop.models.photo.Photo
import kotlin.test.Test
import kotlin.test.assertEquals

class FootageRulesTest {
    /**
     * Only the name and creation time differ between photos, so those are the only keys that can
     * decide the order.
     */
    private fun photo(name: String, created: Long) = Photo(name, "/p/$name", created, 1, 1, "1 B")

    @Test
    fun `photos sort like videos, ascending date meaning newest first`() {
        val photos = listOf(photo("b", 2), photo("a", 3), photo("c", 1))
        fun sorted(type: FootageSortType, order: FootageSortOrder) = FootageSortOption(type, order).sortPhotos(photos).map { it.name }
        // DATE ascending means newest first: created 3, 2, 1 gives a, b, c.
        assertEquals(listOf("a", "b", "c"), sorted(FootageSortType.DATE, FootageSortOrder.ASCENDING))
        assertEquals(listOf("c", "b", "a"), sorted(FootageSortType.DATE, FootageSortOrder.DESCENDING))
        assertEquals(listOf("a", "b", "c"), sorted(FootageSortType.NAME, FootageSortOrder.ASCENDING))
        assertEquals(listOf("c", "b", "a"), sorted(FootageSortType.NAME, FootageSortOrder.DESCENDING))
        // The locked-only filter applies to videos; photos come through unchanged.
        assertEquals(photos, FootageFilterOption(showOnlyLockedFiles = true).filterPhotos(photos))
    }

    @Test
    fun `an incident counts once while unreviewed, whether locked, marked or both, and not when reviewed this session`() {
        // Each map goes from path to reviewed flag, with true meaning reviewed; /both appears in
        // both maps.
        val bySensor = mapOf("/locked" to false, "/both" to false, "/locked-done" to true)
        val byContent = mapOf("/both" to false, "/marked" to false, "/marked-done" to true)
        // The union of unreviewed paths across both maps, with /both counted only once.
        assertEquals(setOf("/locked", "/both", "/marked"), IncidentsReviewStore.pendingPaths(bySensor, byContent).toSet())
        assertEquals(3, IncidentsReviewStore.computePendingCount(bySensor, byContent, emptySet()))
        // Paths reviewed this session are taken off: 3 minus /both leaves 2.
        assertEquals(2, IncidentsReviewStore.computePendingCount(bySensor, byContent, setOf("/both")))
    }
}
