package cn.velvatec.animation_graph.data

/**
 * Accumulated distance (or angle) over a clip's time, sampled in time order; used for distance
 * matching (which clip time covers a given distance) and the clip's animated speed.
 */
data class DistanceCurve(
    val type: DistanceCurveType,
    val samples: List<DistanceSample>,
    val animationLength: Float,
    val totalDistance: Float
) {
    /** Distance per second over the whole clip; 0 for a clip without length. */
    val averageSpeed: Float
        get() = if (animationLength > 0.0f) totalDistance / animationLength else 0.0f

    /** Distance at [time], interpolated between samples and clamped to the first and last. */
    fun getDistanceAtTime(time: Float): Float {
        // An empty curve gives 0 for any time.
        if (samples.isEmpty()) return 0.0f
        if (time <= samples.first().time) return samples.first().distance
        if (time >= samples.last().time) return samples.last().distance
        // Needs samples in time order. Because of the checks above, upper is at least 1 and always
        // found.
        val upper = samples.indexOfFirst { it.time >= time }
        val a = samples[upper - 1]
        val b = samples[upper]
        val span = b.time - a.time
        // Equal sample times give the later sample. Samples (0.5 s, 1.0) and (1.0 s, 3.0) at 0.75
        // s give 2.0.
        return if (span <= 0.0f) b.distance else a.distance + (b.distance - a.distance) * (time - a.time) / span
    }

    /** The first time at which [distance] is reached, interpolated between samples and clamped. */
    fun getTimeAtDistance(distance: Float): Float {
        if (samples.isEmpty()) return 0.0f
        if (distance <= samples.first().distance) return samples.first().time
        if (distance >= samples.last().distance) return samples.last().time
        // The first sample reaching the distance is used, so a flat stretch maps to its earliest
        // time. Upper is at least 1 because of the checks above.
        val upper = samples.indexOfFirst { it.distance >= distance }
        val a = samples[upper - 1]
        val b = samples[upper]
        val span = b.distance - a.distance
        // Equal sample distances give the later sample's time.
        return if (span <= 0.0f) b.time else a.time + (b.time - a.time) * (distance - a.distance) / span
    }

    /** Distance still to cover from [time] to the end of the clip; never negative. */
    fun getRemainingDistance(time: Float): Float = (totalDistance - getDistanceAtTime(time)).coerceAtLeast(0.0f)

    companion object {
        /** A curve from samples in any order; length and total are the last sample's. */
        fun fromSamples(type: DistanceCurveType, samples: List<DistanceSample>): DistanceCurve {
            // The sort is stable, so samples with equal times keep their input order.
            val sorted = samples.sortedBy { it.time }
            return DistanceCurve(
                type = type,
                samples = sorted,
                animationLength = sorted.lastOrNull()?.time ?: 0.0f,
                totalDistance = sorted.lastOrNull()?.distance ?: 0.0f
            )
        }
    }
}
