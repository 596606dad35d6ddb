/*
 * Collects path-finding timings and outcomes in memory and turns them into summary figures on
 * demand. recordPath bumps cumulative total and failure counters, and appends non-negative
 * durations to a deque trimmed to the newest WINDOW entries. snapshot copies that deque, sorts it
 * and derives count, mean, p95 and p99, alongside the failure ratio over every recorded call.
 */
package cn.velvatec.npc.ai.diagnostics

import java.util.concurrent.ConcurrentLinkedDeque
import java.util.concurrent.atomic.AtomicInteger

/**
 * Lightweight in-memory metrics for AI subsystems.
 *
 * - Thread-safe, low overhead (simple rolling windows).
 */
object AiMetrics {

    private const val WINDOW = 2000

    private val pathLatency = ConcurrentLinkedDeque<Long>()
    private val pathFail = AtomicInteger(0)
    private val pathTotal = AtomicInteger(0)

    fun recordPath(durationMs: Long, success: Boolean) {
        pathTotal.incrementAndGet()
        if (!success) pathFail.incrementAndGet()
        // Negative durations still count toward the total and failure counters but are kept out of
        // the latency window.
        if (durationMs >= 0) {
            pathLatency.addLast(durationMs)
            trim(pathLatency)
        }
    }

    data class LatencyStats(
        val count: Int,
        val avgMs: Double,
        val p95Ms: Double,
        val p99Ms: Double
    )

    data class Snapshot(
        val pathLatency: LatencyStats,
        val pathFailureRate: Double
    )

    fun snapshot(): Snapshot {
        return Snapshot(
            pathLatency = stats(pathLatency),
            pathFailureRate = failureRate(pathFail.get(), pathTotal.get())
        )
    }

    private fun trim(queue: ConcurrentLinkedDeque<Long>) {
        while (queue.size > WINDOW) {
            queue.pollFirst()
        }
    }

    private fun stats(queue: ConcurrentLinkedDeque<Long>): LatencyStats {
        val values = queue.toList()
        if (values.isEmpty()) {
            return LatencyStats(0, 0.0, 0.0, 0.0)
        }
        val sorted = values.sorted()
        val avg = sorted.average()
        val p95 = percentile(sorted, 95.0)
        val p99 = percentile(sorted, 99.0)
        return LatencyStats(sorted.size, avg, p95, p99)
    }

    private fun percentile(sorted: List<Long>, p: Double): Double {
        if (sorted.isEmpty()) return 0.0
        // The index is the floor of p percent of the last position, with no interpolation: with
        // 2000 samples, p95 gives (0.95 * 1999).toInt() = 1899, and with a single sample every
        // percentile returns that sample.
        val index = ((p / 100.0) * (sorted.size - 1)).toInt().coerceIn(0, sorted.size - 1)
        return sorted[index].toDouble()
    }

    private fun failureRate(fail: Int, total: Int): Double {
        // The counters are never windowed, so this ratio covers every call since startup rather
        // than the last WINDOW calls.
        if (total <= 0) return 0.0
        return fail.toDouble() / total.toDouble()
    }
}
