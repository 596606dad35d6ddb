package cn.velvatec.animation_graph.debug.profiler

import kotlin.math.ceil

/** Mean, 95th and 99th percentile (nearest rank) and peak of a set of durations, in milliseconds. */
data class DurationStats(
    val averageMs: Double,
    val percentile95Ms: Double,
    val percentile99Ms: Double,
    val maxMs: Double
) {
    companion object {
        val EMPTY = DurationStats(0.0, 0.0, 0.0, 0.0)

        /** The stats of [durationsNs], given in nanoseconds; [EMPTY] for none. */
        fun from(durationsNs: List<Long>): DurationStats {
            if (durationsNs.isEmpty()) return EMPTY
            val sorted = durationsNs.sorted()
            fun percentile(p: Double): Double =
                sorted[(ceil(p * sorted.size).toInt() - 1).coerceIn(0, sorted.size - 1)] / 1_000_000.0
            return DurationStats(
                averageMs = sorted.average() / 1_000_000.0,
                percentile95Ms = percentile(0.95),
                percentile99Ms = percentile(0.99),
                maxMs = sorted.last() / 1_000_000.0
            )
        }
    }
}
