package cn.velvatec.animation_graph.scheduling

import cn.velvatec.DbeCore
import java.util.concurrent.atomic.AtomicInteger

/**
 * Watches one parallel stage when `dbe.animation_batch_stall` is set: when the stage is closed
 * after more than 50 ms, logs how many of its tasks started and finished.
 */
internal object AnimationBatchStallDiagnostics {
    private val enabled = java.lang.Boolean.getBoolean("dbe.animation_batch_stall")

    /**
     * 50 ms in nanoseconds.
     */
    private const val STALL_NANOS = 50_000_000L

    /** A probe for one stage of [taskCount] tasks, or null when diagnostics are off. */
    fun begin(context: AnimationBatchStageContext?, taskCount: Int): Probe? =
        if (enabled) Probe(context, taskCount) else null

    class Probe internal constructor(
        private val context: AnimationBatchStageContext?,
        private val taskCount: Int
    ) {
        private val startedAt = System.nanoTime()
        /**
         * Counted from the tasks' own threads, hence atomic.
         */
        private val started = AtomicInteger()
        private val finished = AtomicInteger()

        fun taskStarted() {
            started.incrementAndGet()
        }

        fun taskFinished() {
            finished.incrementAndGet()
        }

        fun close() {
            val elapsed = System.nanoTime() - startedAt
            // Stages that finish inside 50 ms log nothing. For example, 75_400_000 ns elapsed logs
            // elapsedMs=75.
            if (elapsed < STALL_NANOS) return
            DbeCore.LOGGER.warn(
                "[AnimationBatchStall] stage={} tasks={} started={} finished={} elapsedMs={}",
                context,
                taskCount,
                started.get(),
                finished.get(),
                elapsed / 1_000_000L
            )
        }
    }
}
