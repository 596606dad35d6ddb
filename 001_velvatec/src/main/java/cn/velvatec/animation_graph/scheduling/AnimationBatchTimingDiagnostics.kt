/*
 * Sums stage times over every recorded batch, whatever its level or side. On the 1200th batch it
 * logs the averages in microseconds and resets the totals. The level and side in that line belong
 * to the batch that triggered the log, even though the sums cover all batches.
 */
package cn.velvatec.animation_graph.scheduling

import cn.velvatec.DbeCore

/** Logs average parallel batch stage times every 1200 batches when `dbe.animation_batch_timing` is set. */
internal object AnimationBatchTimingDiagnostics {
    private val enabled = java.lang.Boolean.getBoolean("dbe.animation_batch_timing")

    private const val LOG_INTERVAL = 1200L

    private var batches = 0L
    private var entities = 0L
    /**
     * The indices are 0 capture, 1 update, 2 finishUpdate, 3 evaluate and 4 commit.
     */
    private var stageNanos = LongArray(5)

    fun isEnabled(): Boolean = enabled

    @Synchronized
    fun record(timing: AnimationBatchTiming) {
        if (!enabled) return
        batches += 1L
        entities += timing.batchSize
        stageNanos[0] += timing.captureNanos
        stageNanos[1] += timing.updateNanos
        stageNanos[2] += timing.finishUpdateNanos
        stageNanos[3] += timing.evaluateNanos
        stageNanos[4] += timing.commitNanos
        if (batches < LOG_INTERVAL) return
        // All averages use integer division. For example, 6_000_000_000 ns of capture over 1200
        // batches gives 5_000_000 ns, logged as 5000 us. 3000 entities over 1200 batches is logged
        // as an average batch size of 2.
        DbeCore.LOGGER.info(
            "[AnimationBatchTiming] level={} side={} batches={} avgBatchSize={} captureAvgUs={} updateAvgUs={} finishUpdateAvgUs={} evaluateAvgUs={} commitAvgUs={}",
            timing.levelName,
            timing.side,
            batches,
            entities / batches,
            stageNanos[0] / batches / 1_000L,
            stageNanos[1] / batches / 1_000L,
            stageNanos[2] / batches / 1_000L,
            stageNanos[3] / batches / 1_000L,
            stageNanos[4] / batches / 1_000L
        )
        batches = 0L
        entities = 0L
        // A new array replaces the old one instead of zeroing it; the effect is the same.
        stageNanos = LongArray(5)
    }
}
