package com.callelia.desktop.utils

import com.callelia.desktop.AppFileLogger
import com.callelia.desktop.Constants
import com.callelia.desktop.utils.extensions.isMacOs
import com.callelia.desktop.utils.extensions.isWindows
import java.io.File
import java.lang.management.BufferPoolMXBean
import java.lang.management.GarbageCollectorMXBean
import java.lang.management.ManagementFactory
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Measurement harness: samples JVM and process memory to CSV so we can see which part of the
 * main process and its child processes retains memory through a live session.
 *
 * Each row holds:
 * - Heap used/committed/max (MiB), from [Runtime].
 * - Direct/Mapped ByteBuffer pool memory (MiB), which sits outside `-Xmx`.
 * - RSS of this process and the summed RSS of its descendants (MiB), via `ps` on macOS and
 *   PowerShell on Windows; blank on other platforms.
 * - Cumulative GC collection count and total GC time (ms) from [GarbageCollectorMXBean].
 * - Playback counters from the stats provider.
 * - Deltas since the previous sample.
 */
object MemoryProfiler {

	// ---------------------------------------------------------------------------------------
	// Public API
	// ---------------------------------------------------------------------------------------

	/**
	 * Start profiling for this process. Does nothing if [Constants.MEMORY_PROFILING_ENABLED] is false.
	 *
	 * If already running, stops the current session first. Calls are taken one at a time, so
	 * two at once leave one session whose job [stop] can cancel.
	 *
	 * The file name uses a timestamp + the current display config so samples over different
	 * configs don't pile up in one file.
	 *
	 * @param sessionTag Short label for this session's CSV. Becomes part of the file name and
	 *                   the `sessionTag` column.
	 * @param statsProvider Returns `(renderedFrames, playerTimeMs)` cumulative since session start
	 *                      if available, or null. Called on the sampling thread.
	 */
	@Synchronized
	fun start(sessionTag: String, statsProvider: () -> Pair<Long, Long>? = { null }) {
		if (!Constants.MEMORY_PROFILING_ENABLED) return
		// The flag is claimed atomically, so of two concurrent callers only one sees false. A
		// caller that loses the race restarts the running session instead of starting a second
		// one.
		if (!running.compareAndSet(false, true)) {
			// Already running: stop the current session and re-open on a fresh file.
			stop()
			// stop() cleared the flag, so it is set again for the new session.
			running.set(true)
		}

		val startedAt = System.currentTimeMillis()
		val out = createFile(sessionTag)
		AppFileLogger.log("MemoryProfiler started \u2192 ${out.absolutePath}")

		// Write CSV header early so the file is opened and visible even before the first tick.
		out.writeText(HEADER + "\n")

		// Each tick blocks on up to two external processes of at most EXEC_TIMEOUT_SECONDS each,
		// so sampling runs on the IO dispatcher.
		job = CoroutineScope(Dispatchers.IO).launch {
			// A baseline taken before the loop makes the first row's GC and playback deltas count
			// from session start, not from JVM start.
			var snap = run {
				val (gc, t) = gcCounters()
				val p = statsProvider()
				Snap(gc, t, p?.first, p?.second)
			}
			try {
				while (isActive) {
					snap = sample(out, sessionTag, startedAt, statsProvider, snap)
					// Cancellation lands here as a CancellationException. The finally block still
					// writes its row because sample does not suspend.
					delay(2000L)
				}
			} finally {
				// Flush a final sample on shutdown so the tail of the session is covered.
				sample(out, sessionTag, startedAt, statsProvider, snap)
				AppFileLogger.log("MemoryProfiler stopped \u2192 ${out.absolutePath}")
			}
		}
	}

	/**
	 * Stop the sampling loop, which takes a final sample. Safe to call when not running.
	 */
	fun stop() {
		if (!running.compareAndSet(true, false)) return
		// cancel() does not wait, so the final row and the stop log are written after stop()
		// returns.
		job?.cancel()
		job = null
	}

	// ---------------------------------------------------------------------------------------
	// Internal state
	// ---------------------------------------------------------------------------------------

	private data class Snap(
		val gcCount: Long,
		val gcTimeMs: Long,
		val rendered: Long?,
		val playerTime: Long?
	)

	private val running = AtomicBoolean(false)

	private var job: Job? = null

	private const val PROFILE_DIR = "memory-profiles"

	private const val HEADER = "elapsedMs,wallClock,heapUsedMB,heapCommittedMB,heapMaxMB,directBufMB," +
		"directBufCount,mappedBufMB,rssMB,childRssMB,childProcCount,gcCount,gcTimeMs,gcCountDelta," +
		"gcTimeMsDelta,renderedFrames,playerTimeMs,renderedDelta,playerTimeDelta," +
		"displayMode,frameMaxRenderHeight,frameBitmapPoolSize,frameAllowLateFrameDrop,sessionTag"

	private val fileNameFormatter = DateTimeFormatter.ofPattern("yyMMddHHmmss")
	private val clockFormatter = DateTimeFormatter.ofPattern("HH:mm:ss")

	// ---------------------------------------------------------------------------------------
	// Sampling core
	// ---------------------------------------------------------------------------------------

	/** Sampling tick: appends one row to the CSV; write failures are logged, not thrown. */
	private fun sample(
		out: File,
		sessionTag: String,
		startedAt: Long,
		statsProvider: () -> Pair<Long, Long>?,
		prev: Snap
	): Snap {
		val (gcCount, gcTimeMs) = gcCounters()
		val playback = statsProvider()

		val snap = Snap(
			gcCount = gcCount,
			gcTimeMs = gcTimeMs,
			rendered = playback?.first,
			playerTime = playback?.second
		)

		val row = buildRow(sessionTag, startedAt, prev, snap)
		// A failed append loses only this row. The loop keeps sampling.
		runCatching { out.appendText(row + "\n") }.onFailure { e ->
			AppFileLogger.log("MemoryProfiler write failed: ${e.message}")
		}
		return snap
	}

	/** One CSV row, in the column order of [HEADER]. */
	private fun buildRow(
		sessionTag: String,
		startedAt: Long,
		prev: Snap,
		cur: Snap
	): String {
		val rt = Runtime.getRuntime()
		// Used heap is committed minus free, e.g. 512 MiB committed with 200 MiB free gives 312.0.
		val heapUsed = rt.totalMemory() - rt.freeMemory()
		val commit = rt.totalMemory()
		val max = rt.maxMemory()
		val direct = bufferPool("direct")
		val mapped = bufferPool("mapped")
		val (selfRss, children, childCount) = sampleRss()
		val (directUsed, directCount) = direct
		val (mappedUsed, _) = mapped

		// Rows are about 2000 ms apart, plus the time spent in the ps or PowerShell calls.
		val elapsed = System.currentTimeMillis() - startedAt
		val stamp = LocalDateTime.now().format(clockFormatter)

		return listOf(
			elapsed.toString(),
			stamp,
			mb(heapUsed),
			mb(commit),
			mb(max),
			mb(directUsed),
			directCount.toString(),
			mb(mappedUsed),
			mbOrBlank(selfRss),
			mbOrBlank(children),
			childCount.toString(),
			cur.gcCount.toString(),
			cur.gcTimeMs.toString(),
			(cur.gcCount - prev.gcCount).coerceAtLeast(0).toString(),
			(cur.gcTimeMs - prev.gcTimeMs).coerceAtLeast(0).toString(),
			longOrBlank(cur.rendered),
			longOrBlank(cur.playerTime),
			deltaOrBlank(cur.rendered, prev.rendered),
			deltaOrBlank(cur.playerTime, prev.playerTime),
			Constants.VLC_DISPLAY_MODE.name,
			"720",
			"3",
			"true",
			sessionTag,
		).joinToString(",")
	}

	// ---------------------------------------------------------------------------------------
	// Platform probes
	// ---------------------------------------------------------------------------------------

	/**
	 * Returns (RSS of this JVM in bytes, summed RSS of all descendant processes in bytes,
	 * descendant count). RSS values are -1 where they can't be measured.
	 */
	private fun sampleRss(): Triple<Long, Long, Int> {
		val selfPid = ProcessHandle.current().pid()
		// If the descendant walk throws, the child columns report no children rather than failing
		// the tick.
		val childPids = runCatching {
			ProcessHandle.current().descendants().map { it.pid() }.toList()
		}.getOrDefault(emptyList())
		val self = rssBytesForPids(listOf(selfPid))
		// With no descendants the exec is skipped and childRss reads 0.0, not blank.
		val children = if (childPids.isEmpty()) 0L else rssBytesForPids(childPids)
		return Triple(self, children, childPids.size)
	}

	/**
	 * Summed RSS in bytes of the given processes; 0 for no pids, -1 if the platform isn't
	 * supported or the command fails.
	 */
	private fun rssBytesForPids(pids: List<Long>): Long {
		if (pids.isEmpty()) return 0L
		val ids = pids.joinToString(",")
		val command = when {
			isMacOs() -> listOf("ps", "-o", "rss=", "-p", ids)
			isWindows() -> listOf(
				"powershell",
				"-NoProfile",
				"-NonInteractive",
				"-Command",
				"(Get-Process -Id $ids -ErrorAction SilentlyContinue | Measure-Object -Property WorkingSet64 -Sum).Sum"
			)
			else -> null
		}
		// An unsupported platform or a failed or timed-out command gives -1, which mbOrBlank
		// renders as an empty cell.
		val out = command?.let { execForOutput(it) } ?: return -1L
		return if (isWindows()) {
			// WorkingSet64 is already in bytes. Empty output, when no pid matched, parses as 0.
			out.trim().toLongOrNull() ?: 0L
		} else {
			// ps reports RSS in KiB, one line per process.
			out.lineSequence().mapNotNull { it.trim().toLongOrNull() }.sum() * KIB_TO_BYTES
		}
	}

	private fun execForOutput(command: List<String>): String? {
		return try {
			// stderr is merged into the output. Non-numeric lines from ps are dropped by
			// toLongOrNull.
			val proc = ProcessBuilder(command)
				.redirectErrorStream(true)
				.start()
			// The process is killed after EXEC_TIMEOUT_SECONDS and its output is discarded.
			if (!proc.waitFor(EXEC_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
				proc.destroyForcibly()
				return null
			}
			proc.inputStream.bufferedReader().use { it.readText() }
		} catch (_: Exception) {
			null
		}
	}

	/**
	 * Used bytes + count for the named direct/mapped buffer pool. Returns (used, count); (0,0) if the
	 * pool isn't exposed.
	 */
	private fun bufferPool(name: String): Pair<Long, Long> {
		val match = ManagementFactory.getPlatformMXBeans(BufferPoolMXBean::class.java)
			.firstOrNull { it.name == name } ?: return 0L to 0L
		// memoryUsed can be -1 when no estimate is available, so it is clamped to 0.
		return match.memoryUsed.coerceAtLeast(0) to match.count.coerceAtLeast(0)
	}

	/**
	 * Aggregated GC counts across all collectors (young + old, whatever the GC is). Returns
	 * a [Pair] of (totalCollections, totalCollectionTimeMs) since the JVM started.
	 */
	private fun gcCounters(): Pair<Long, Long> {
		var count = 0L
		var timeMs = 0L
		for (gc: GarbageCollectorMXBean in ManagementFactory.getGarbageCollectorMXBeans()) {
			// A collector reports -1 when the value is undefined, so only positive values are
			// summed.
			if (gc.collectionCount > 0) count += gc.collectionCount
			if (gc.collectionTime > 0) timeMs += gc.collectionTime
		}
		return count to timeMs
	}

	// ---------------------------------------------------------------------------------------
	// Formatting / file setup
	// ---------------------------------------------------------------------------------------

	private const val BYTES_PER_MB = 1_048_576.0

	private const val KIB_TO_BYTES = 1024L

	private const val EXEC_TIMEOUT_SECONDS = 2L

	/**
	 * Locale.US forces a '.' decimal separator, so no value adds a comma to the CSV. Example:
	 * 1_572_864 bytes gives "1.5".
	 */
	private fun mb(bytes: Long): String = "%.1f".format(Locale.US, bytes / BYTES_PER_MB)

	/**
	 * A negative input means the value could not be measured.
	 */
	private fun mbOrBlank(bytes: Long): String = if (bytes < 0) "" else mb(bytes)

	private fun longOrBlank(v: Long?): String = v?.toString() ?: ""

	/**
	 * A counter that went backwards, e.g. a provider that reset, yields 0 instead of a negative
	 * delta.
	 */
	private fun deltaOrBlank(cur: Long?, prev: Long?): String =
		if (cur == null || prev == null) "" else (cur - prev).coerceAtLeast(0).toString()

	private fun createFile(sessionTag: String): File {
		val dir = File(FileUtils.getTempFolder(), PROFILE_DIR)
		// mkdirs also creates any missing parent folders.
		if (!dir.exists()) dir.mkdirs()
		val stamp = LocalDateTime.now().format(fileNameFormatter)
		val displayTag = Constants.VLC_DISPLAY_MODE.name
		return File(dir, "mem_${sessionTag}_${displayTag}_h720_p3_d1_$stamp.csv")
	}
}
