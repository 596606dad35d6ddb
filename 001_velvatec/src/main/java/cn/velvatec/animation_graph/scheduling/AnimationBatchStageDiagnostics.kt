/*
 * Adds up per-stage batch timings and logs windowed averages, but only when the
 * dbe.animation_five_stage_diag system property is true. record is synchronized, so every counter
 * changes under the object's lock. The first sample logs a one-time active line. Every 1200
 * samples, the window's averages are logged and the window counters reset, while totalSamples
 * keeps counting.
 */
package cn.velvatec.animation_graph.scheduling

import cn.velvatec.DbeCore

internal object AnimationBatchStageDiagnostics {
    /**
     * Read once when the object initializes, so changing the property later has no effect.
     */
    private val enabled = java.lang.Boolean.getBoolean("dbe.animation_five_stage_diag")

    private var totalSamples = 0L
    private var windowSamples = 0L
    private var captureNanos = 0L
    private var updateNanos = 0L
    private var finishUpdateNanos = 0L
    private var evaluateNanos = 0L
    private var commitNanos = 0L

    private const val LOG_INTERVAL = 1200L

    fun isEnabled(): Boolean = enabled

    @Synchronized
    fun record(timing: AnimationBatchStageTiming) {
        if (!enabled) {
            return
        }

        totalSamples += 1L
        windowSamples += 1L
        captureNanos += timing.captureNanos
        updateNanos += timing.updateNanos
        finishUpdateNanos += timing.finishUpdateNanos
        evaluateNanos += timing.evaluateNanos
        commitNanos += timing.commitNanos

        if (totalSamples == 1L) {
            DbeCore.LOGGER.info("[AnimationBatchStage] active=true mode=serial parallel=false")
        }

        if (windowSamples < LOG_INTERVAL) {
            return
        }

        DbeCore.LOGGER.info(
            "[AnimationBatchStage] totalSamples={} windowSamples={} captureAvgUs={} updateAvgUs={} finishUpdateAvgUs={} evaluateAvgUs={} commitAvgUs={}",
            totalSamples,
            windowSamples,
            averageMicros(captureNanos),
            averageMicros(updateNanos),
            averageMicros(finishUpdateNanos),
            averageMicros(evaluateNanos),
            averageMicros(commitNanos)
        )

        // Resetting comes after logging because averageMicros divides by windowSamples.
        windowSamples = 0L
        captureNanos = 0L
        updateNanos = 0L
        finishUpdateNanos = 0L
        evaluateNanos = 0L
        commitNanos = 0L
    }

    /**
     * Integer division: 6,000,000 ns over 1200 samples gives 5,000 ns, which is 5 µs; any fraction
     * is dropped.
     */
    private fun averageMicros(totalNanos: Long): Long {
        return if (windowSamples == 0L) {
            0L
        } else {
            totalNanos / windowSamples / 1_000L
        }
    }
}
