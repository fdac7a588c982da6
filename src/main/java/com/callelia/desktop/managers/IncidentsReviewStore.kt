/*
 * Tracks the incident clips of the device opened by init, and how many each device has left to
 * review. scanCounts walks the device's DCIM folder and maps each clip that has a cached review
 * flag to that flag; scan publishes the result in counts. init must come first: it sets the device
 * and cancels the jobs that setupDeviceKeyObserver and monitor add. deviceCounts is fed through
 * setCount and delta, and the observer rescans when it changes.
 */
package com.callelia.desktop.managers

import com.callelia.desktop.models.FFMpegVideoInfo
import com.callelia.desktop.utils.FileUtils
import com.callelia.desktop.utils.extensions.getFileID
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The incident clips of the open device and how many are left to review.
 *
 * An incident is a clip the camera locked (by its sensor) or one with an incident mark in its
 * metadata (by its content). Whether it was reviewed lives only in the app's cache
 * (video_<id>.json, tag isReviewed), never on the device. [counts] maps the incident clips of the
 * device set by [init], path to reviewed; [deviceCounts] keeps the number left to review per
 * device, as the fetch and the review actions report it.
 */
object IncidentsReviewStore {
    private const val MONITOR_INTERVAL_MS = 5_000L

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var deviceKey: String? = null
    private var jobs = listOf<Job>()

    private val _deviceCounts = MutableStateFlow<Map<String, Int>>(emptyMap())
    val deviceCounts: StateFlow<Map<String, Int>> = _deviceCounts

    /**
     * The first map is bySensor and the second byContent, as scanCounts returns them.
     */
    private val _counts = MutableStateFlow<Pair<Map<String, Boolean>, Map<String, Boolean>>>(emptyMap<String, Boolean>() to emptyMap())
    val counts: StateFlow<Pair<Map<String, Boolean>, Map<String, Boolean>>> = _counts

    fun setCount(deviceKey: String, count: Int) {
        _deviceCounts.update { it + (deviceKey to count) }
    }

    fun delta(deviceKey: String, delta: Int) {
        // A missing device counts as 0, and the result never drops below 0: a count of 1 with
        // delta -3 gives 0.
        _deviceCounts.update { it + (deviceKey to ((it[deviceKey] ?: 0) + delta).coerceAtLeast(0)) }
    }

    /** Paths of the incident clips not reviewed yet. */
    fun pendingPaths(bySensor: Map<String, Boolean>, byContent: Map<String, Boolean>): Collection<String> =
        (bySensor.filterValues { !it }.keys + byContent.filterValues { !it }.keys)

    /** Incident clips not reviewed yet, leaving out those in [reviewed]. */
    fun computePendingCount(bySensor: Map<String, Boolean>, byContent: Map<String, Boolean>, reviewed: Set<String>): Int =
        pendingPaths(bySensor, byContent).count { it !in reviewed }

    /** Makes [key] (a device's mount path) the open device, dropping the counts of the last one. */
    fun init(key: String) {
        // Cancelling here stops the previous device's observer and monitor loop, since both are
        // added after init.
        jobs.forEach { it.cancel() }
        jobs = emptyList()
        deviceKey = key
        // Cleared at once so that the screens do not show the last device's clips before the next
        // scan.
        _counts.value = emptyMap<String, Boolean>() to emptyMap()
    }

    /** Scans again whenever the device's count changes, as a review action or a fetch reports. */
    fun setupDeviceKeyObserver(key: String) {
        jobs = jobs + scope.launch {
            // A StateFlow replays its current value on collect. drop(1) skips that value, and
            // distinctUntilChanged passes only real changes of this device's count, so the first
            // scan comes from a change, not from setup.
            _deviceCounts.map { it[key] }.distinctUntilChanged().drop(1).collect { if (deviceKey == key) scan() }
        }
    }

    /** Paths of the open device's clips that were reviewed. */
    suspend fun loadReviewedPaths(): Collection<String> = withContext(Dispatchers.IO) {
        val (bySensor, byContent) = scanCounts()
        (bySensor.filterValues { it }.keys + byContent.filterValues { it }.keys)
    }

    /**
     * Reads the open device's incident clips: those whose cache holds a review flag, locked ones
     * also by sensor. As in the footage's own count, a clip with no flag is none to review.
     */
    fun scanCounts(): Pair<Map<String, Boolean>, Map<String, Boolean>> {
        // With no device set, both maps are empty.
        val root = deviceKey ?: return emptyMap<String, Boolean>() to emptyMap()
        val bySensor = HashMap<String, Boolean>()
        val byContent = HashMap<String, Boolean>()
        // Names starting with "._" are skipped, and so is any file whose extension is not mp4 in
        // any letter case.
        FileUtils.getFilesInDirectory(File(root, "DCIM"))
            .filter { it.extension.equals("mp4", ignoreCase = true) && !it.name.startsWith("._") }
            .forEach { file ->
                val flag = cachedReviewFlag(file)
                // A clip with no cached flag is left out of both maps, so it counts as nothing to
                // review.
                if (flag != null) {
                    if (FileUtils.isLockedFile(file)) bySensor[file.path] = flag
                    // A locked clip lands in both maps; pendingPaths joins their keys as a set, so
                    // such a clip is counted once.
                    byContent[file.path] = flag
                }
            }
        return bySensor to byContent
    }

    suspend fun scan() {
        // The folder walk runs on the IO pool, and counts changes only once the walk is complete.
        _counts.value = withContext(Dispatchers.IO) { scanCounts() }
    }

    /** Scans the open device again every few seconds, until another device is opened. */
    fun monitor() {
        val key = deviceKey ?: return
        jobs = jobs + scope.launch {
            // Ends on cancel or when another device becomes current; the first scan comes one
            // interval (5 s) after the call.
            while (isActive && deviceKey == key) {
                delay(MONITOR_INTERVAL_MS)
                scan()
            }
        }
    }

    /** The isReviewed tag of the clip's cache entry; null when it has none. */
    private fun cachedReviewFlag(file: File): Boolean? =
        runCatching {
            // Any failure to load gives null through runCatching; a tag present with any value
            // other than "true" in any case reads as false, that is, still to review.
            DataBaseManager.loadFromCache("video_${file.getFileID()}.json", FFMpegVideoInfo.serializer())
                ?.metadata?.tags?.isReviewed?.equals("true", ignoreCase = true)
        }.getOrNull()
}
