/*
 * Keeps the stride scale between frames. apply clamps the target to the modifier's range, then
 * eases currentValue toward it at the rising or falling speed when interpolation is on and time
 * has passed; otherwise it snaps to the target. reset returns the value to 1.
 */
package cn.velvatec.animation_graph.nodes.stride

class StrideScaleModifierState {
    var currentValue: Float = 1f
        private set

    fun apply(modifier: StrideScaleModifier, targetValue: Float, deltaTime: Float): Float {
        var result = targetValue

        if (modifier.clampEnabled) {
            result = result.coerceIn(modifier.clampMin, modifier.clampMax)
        }

        // Example: current 1.0 and target 2.0 clamped to 1.5, with speed 10 and deltaTime 0.02,
        // give alpha 0.2 and a result of 1.1. A deltaTime of zero snaps instead.
        if (modifier.interpEnabled && deltaTime > 0f) {
            val speed = if (result > currentValue) {
                modifier.interpSpeedIncreasing
            } else {
                modifier.interpSpeedDecreasing
            }
            val alpha = (speed * deltaTime).coerceIn(0f, 1f)
            currentValue += (result - currentValue) * alpha
            result = currentValue
        } else {
            currentValue = result
        }

        return result
    }

    fun reset() {
        currentValue = 1f
    }
}
