package cn.velvatec.animation.rotation

import kotlin.math.abs

/**
 * Scales a turn animation's play rate so it ends facing the view: the angle still to turn is
 * compared with what the animation has left of its authored [setReferenceAngle] turn.
 */
class RotationTurnPlayRateCalculator {
    var minPlayRate: Float = 0.5f
    var maxPlayRate: Float = 2.0f

    private var referenceAngle = 0f

    fun setReferenceAngle(angle: Float) {
        referenceAngle = angle
    }

    /** [animProgress] runs 0..1 over the animation; a rate of 1 is returned near its end. */
    fun calculateFromProgress(remainingAngle: Float, animProgress: Float): Float {
        val animationRemaining = abs(referenceAngle) * (1f - animProgress.coerceIn(0f, 1f))
        // Under one degree left the rate returns to 1 instead of dividing by almost nothing.
        if (animationRemaining <= 1f) return 1f
        // Example: reference 90 at progress 0.5 leaves 45 degrees; 60 still to turn gives 60 / 45,
        // about 1.33.
        return (abs(remainingAngle) / animationRemaining).coerceIn(minPlayRate, maxPlayRate)
    }
}
