/*
 * Tracks a resource's current amount, kept within 0 to maximum, and counts ticks toward periodic
 * recovery.
 */
package cn.velvatec.attributes

import kotlin.math.min

data class ResourceValue(var current: Double, var elapsedTicks: Int = 0) {
    fun set(value: Double, maximum: Double): Double {
        // A NaN, infinite or negative bound throws, but an out-of-range value is only clamped.
        require(value.isFinite() && maximum.isFinite() && maximum >= 0.0)
        current = value.coerceIn(0.0, maximum)
        return current
    }

    fun tick(definition: AttributeDefinition, maximum: Double = definition.maximum): Boolean {
        val before = current
        set(current, maximum)
        elapsedTicks += 1
        // With recovery 5, current 18 and maximum 20, this adds min(5, 2) = 2, reaching 20.
        if (elapsedTicks >= definition.recoveryTicks) {
            elapsedTicks = 0
            set(current + min(definition.recovery, maximum - current), maximum)
        }
        return current != before
    }
}
