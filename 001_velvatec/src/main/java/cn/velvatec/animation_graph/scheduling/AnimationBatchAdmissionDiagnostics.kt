/*
 * Counts, per side, the admission reason of each entity and how many batches ran serially as small
 * batches or in parallel. The counters are plain HashMaps, so every public recorder is
 * synchronized on the object. Only the two batch recorders call maybeLog. Admissions alone never
 * cause a log line; they are printed with the next batch summary for that side.
 */
package cn.velvatec.animation_graph.scheduling

import cn.velvatec.DbeCore
import java.util.EnumMap

/** Counts admission decisions and batch sizes per side; logs them every 1200 batches when `dbe.animation_batch_admission` is set. */
internal object AnimationBatchAdmissionDiagnostics {
    /**
     * Read once when the object is initialized, so changing the property later has no effect.
     */
    private val enabled = java.lang.Boolean.getBoolean("dbe.animation_batch_admission")

    private const val LOG_INTERVAL = 1200L

    private val admissions = HashMap<String, EnumMap<AnimationBatchAdmissionReason, Long>>()
    private val parallelBatches = HashMap<String, Long>()
    private val smallBatches = HashMap<String, Long>()

    fun isEnabled(): Boolean = enabled

    @Synchronized
    fun recordAdmission(side: String, reason: AnimationBatchAdmissionReason) {
        if (!enabled) return
        // Each side gets its own EnumMap on first use, so the logged map lists reasons in enum
        // declaration order.
        val counts = admissions.getOrPut(side) { EnumMap(AnimationBatchAdmissionReason::class.java) }
        counts[reason] = (counts[reason] ?: 0L) + 1L
    }

    @Synchronized
    fun recordSmallBatch(side: String, batchSize: Int) {
        if (!enabled) return
        smallBatches[side] = (smallBatches[side] ?: 0L) + 1L
        maybeLog(side)
    }

    @Synchronized
    fun recordParallelBatch(side: String, batchSize: Int) {
        if (!enabled) return
        parallelBatches[side] = (parallelBatches[side] ?: 0L) + 1L
        maybeLog(side)
    }

    /**
     * Runs only from the synchronized recorders, so it holds the object's lock. For example, 700
     * parallel plus 500 small batches on one side total 1200, which logs.
     */
    private fun maybeLog(side: String) {
        val total = (parallelBatches[side] ?: 0L) + (smallBatches[side] ?: 0L)
        if (total < LOG_INTERVAL) return
        DbeCore.LOGGER.info(
            "[AnimationBatchAdmission] side={} parallelBatches={} serialSmallBatches={} admissions={}",
            side,
            parallelBatches[side] ?: 0L,
            smallBatches[side] ?: 0L,
            admissions[side].orEmpty()
        )
        // All three maps are cleared for this side, so the next batch starts a fresh window at a
        // count of 1.
        parallelBatches.remove(side)
        smallBatches.remove(side)
        admissions.remove(side)
    }
}
