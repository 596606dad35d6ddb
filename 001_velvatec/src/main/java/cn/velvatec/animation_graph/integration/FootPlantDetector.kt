package cn.velvatec.animation_graph.integration

/**
 * Turns per-tick foot contact into plant events: a foot counts as planted once it has stayed in
 * contact for [debounceTicks] ticks in a row while the entity moves at least [minHorizontalSpeed]
 * horizontally; [update] reports that moment once, and again only after the foot lifted.
 */
class FootPlantDetector(
    val debounceTicks: Int,
    val minHorizontalSpeed: Double,
) {
    private val contactTicks = IntArray(2)
    private val reported = BooleanArray(2)

    /** Feeds one tick for a foot; true on the tick its plant is confirmed. */
    fun update(isLeft: Boolean, inContact: Boolean, horizontalSpeed: Double): Boolean {
        // Slot 0 is the left foot and slot 1 the right, in both arrays.
        val i = if (isLeft) 0 else 1
        if (!inContact) {
            contactTicks[i] = 0
            // A lift clears the report, so the next contact can report again.
            reported[i] = false
            return false
        }
        contactTicks[i]++
        if (reported[i] || contactTicks[i] < debounceTicks.coerceAtLeast(1) || !(horizontalSpeed >= minHorizontalSpeed)) {
            return false
        }
        reported[i] = true
        return true
    }

    fun reset() {
        contactTicks.fill(0)
        reported.fill(false)
    }
}
