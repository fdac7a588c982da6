/*
 * Gives each device path its own DeviceQueue. The queue holds a mutex that runs withIO blocks one
 * at a time, a count of CRITICAL holds that NORMAL work waits on, and a progress flow for the
 * screens. Callers pair each raisePriority with a lowerPriority. They set a total with
 * resetProgress before counting steps with incrementCompleted.
 */
package com.callelia.desktop.managers

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

enum class IOPriority {
    NORMAL,
    CRITICAL,
}

/** How far the reading of a device's files has got. */
data class IOProgress(
    val totalTasks: Int = 0,
    val completedTasks: Int = 0,
)

/**
 * Schedules the file reads of each device (keyed by its path) one at a time, so that a card is
 * not read by many threads at once, and reports their progress. While a device's priority is
 * raised to CRITICAL (a video of it is playing), NORMAL work waits so that playback reads first.
 * Each raise is undone by one lower with the same priority.
 */
object DeviceIOManager {
    private class DeviceQueue {
        val mutex = Mutex()
        /** How many callers hold the device at CRITICAL. */
        val criticalHolds = MutableStateFlow(0)
        val progress = MutableStateFlow(IOProgress())
    }

    private val devices = ConcurrentHashMap<String, DeviceQueue>()

    /**
     * getOrPut on a concurrent map stores at most one queue per path, so every caller for a path
     * shares the same mutex and flows; queues are never removed.
     */
    private fun queue(path: String) = devices.getOrPut(path) { DeviceQueue() }

    /** Clears the device's progress, for a new scan. */
    fun resetDevice(path: String) {
        queue(path).progress.value = IOProgress()
    }

    fun resetProgress(path: String, total: Int) {
        queue(path).progress.value = IOProgress(totalTasks = total, completedTasks = 0)
    }

    fun incrementCompleted(path: String) {
        // update retries atomically, so completions from parallel workers are not lost; the count
        // is not capped at totalTasks.
        queue(path).progress.update { it.copy(completedTasks = it.completedTasks + 1) }
    }

    fun progressFlow(key: String): Flow<IOProgress> = queue(key).progress

    fun raisePriority(path: String, priority: IOPriority) {
        if (priority == IOPriority.CRITICAL) queue(path).criticalHolds.update { it + 1 }
    }

    fun lowerPriority(path: String, priority: IOPriority) {
        // Never below zero: two raises and one lower leave 1, so NORMAL work still waits; a lower
        // with no raise stays at 0.
        if (priority == IOPriority.CRITICAL) queue(path).criticalHolds.update { (it - 1).coerceAtLeast(0) }
    }

    /**
     * Runs [block] when the device is free; NORMAL work first waits while the device is held at
     * CRITICAL.
     */
    suspend fun <T> withIO(path: String, priority: IOPriority, block: suspend () -> T): T {
        val queue = queue(path)
        // first returns at once when the count is already 0; CRITICAL work skips the wait but
        // still queues on the mutex.
        if (priority == IOPriority.NORMAL) queue.criticalHolds.first { it == 0 }
        // The mutex is not reentrant, so a block that calls withIO for the same path would wait
        // forever.
        return queue.mutex.withLock { block() }
    }
}
