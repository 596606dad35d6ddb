package cn.velvatec.animation_graph.debug.profiler

import kotlin.math.ceil

/** Mean, 95th and 99th percentile (nearest rank), minimum and maximum of a set of plain values. */
data class NumericStats(
    val average: Double,
    val percentile95: Double,
    val percentile99: Double,
    val min: Double,
    val max: Double
) {
    companion object {
        val EMPTY = NumericStats(0.0, 0.0, 0.0, 0.0, 0.0)

        /** The stats of [values]; [EMPTY] for none. */
        fun from(values: List<Double>): NumericStats {
            if (values.isEmpty()) return EMPTY
            val sorted = values.sorted()
            fun percentile(p: Double): Double =
                sorted[(ceil(p * sorted.size).toInt() - 1).coerceIn(0, sorted.size - 1)]
            return NumericStats(
                average = sorted.average(),
                percentile95 = percentile(0.95),
                percentile99 = percentile(0.99),
                min = sorted.first(),
                max = sorted.last()
            )
        }
    }
}
