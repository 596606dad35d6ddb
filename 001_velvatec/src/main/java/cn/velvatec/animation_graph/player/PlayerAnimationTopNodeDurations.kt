/*
 * Keeps the slowest node timings seen, up to a fixed capacity, plus a running total of every
 * recorded duration. record adds to the total, fills free slots first, then swaps out the fastest
 * kept sample only for a slower one. detail lists kept samples slowest first. Every method
 * synchronizes on the instance.
 */
package cn.velvatec.animation_graph.player

internal class PlayerAnimationTopNodeDurations(
    private val capacity: Int = DEFAULT_CAPACITY,
) {
    private val samples = ArrayList<Sample>(capacity)

    init {
        require(capacity > 0) { "capacity must be positive" }
    }

    private var totalDurationNanos: Long = 0L

    @Synchronized
    fun record(nodeId: String, implementationId: Any?, layerIndex: Int, durationNanos: Long) {
        totalDurationNanos += durationNanos
        if (samples.size < capacity) {
            samples.add(Sample(nodeId, implementationId, layerIndex, durationNanos))
            return
        }
        // A full buffer is scanned linearly; with capacity 3 holding 5, 3 and 9, a new 4 replaces
        // the 3, while a new 3 is dropped because ties keep the old sample.
        val fastestIndex = samples.indices.minByOrNull { samples[it].durationNanos } ?: return
        if (durationNanos > samples[fastestIndex].durationNanos) {
            samples[fastestIndex] = Sample(nodeId, implementationId, layerIndex, durationNanos)
        }
    }

    @Synchronized
    fun isEmpty(): Boolean = samples.isEmpty()

    @Synchronized
    fun totalDurationNanos(): Long = totalDurationNanos

    @Synchronized
    fun detail(): String = samples
        .sortedByDescending(Sample::durationNanos)
        .joinToString("|") { sample ->
            val duration = sample.durationNanos / NANOS_PER_MILLISECOND
            "${sample.nodeId}/${sample.implementationId}@L${sample.layerIndex}=${duration}ms"
        }

    private companion object {
        const val DEFAULT_CAPACITY = 8
        const val NANOS_PER_MILLISECOND = 1_000_000L
    }

    data class Sample(
        val nodeId: String,
        val implementationId: Any?,
        val layerIndex: Int,
        val durationNanos: Long,
    )
}
