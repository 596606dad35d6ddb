/*
 * Moves each planned axis of a pose one tick toward its target without altering the plan. advance
 * runs axes in plan.executionOrder through advanceAxis and folds accepted moves into a running
 * pose. It returns the normalized starting pose paired with the result, plus the axes that moved
 * and the one-shot keys now at their target.
 */
package cn.velvatec.npc.ai.rotation

import kotlin.math.abs
import kotlin.ranges.coerceAtLeast

/** Advances currently planned axes without changing their direction or targets. */
object RotationExecutionLayer {
    private const val TARGET_EPSILON = 0.0001f
    private const val CHANGE_EPSILON = 0.0001f

    fun advance(frame: RotationFrame, plan: RotationPlan, gameTime: Long): RotationExecutionResult {
        // Empty plans return the incoming pose, unnormalized, as both previous and current.
        if (plan.axes.isEmpty()) {
            return RotationExecutionResult(
                RotationFrame.at(frame.current),
                emptySet(),
                emptySet(),
            )
        }

        val before = RotationAngles.normalize(frame.current)
        var current = before
        val changed = LinkedHashSet<RotationAxis>()
        val completed = LinkedHashSet<RotationRequestAxisKey>()

        // Axes present in plan.axes but missing from executionOrder never run.
        for (axis in plan.executionOrder) {
            val axisPlan = plan.axes[axis] ?: continue
            val next = advanceAxis(
                currentYaw = current[axis],
                plan = axisPlan,
                gameTime = gameTime,
            )
            // Smaller moves are dropped and not reported as changed.
            if (abs(next - current[axis]) > CHANGE_EPSILON) {
                changed += axis
                current = current.with(axis, next)
            }
            // This is checked after moving, so a one-shot already at its target also completes.
            if (axisPlan is RotationAxisPlan.OneShot && atTarget(current[axis], axisPlan)) {
                completed += axisPlan.key
            }
        }

        return RotationExecutionResult(RotationFrame(before, current), changed, completed)
    }

    private fun advanceAxis(
        currentYaw: Float,
        plan: RotationAxisPlan,
        gameTime: Long,
    ): Float {
        val delta = RotationAngles.directedDelta(currentYaw, plan.targetYaw, plan.direction)
        if (abs(delta) <= TARGET_EPSILON) return currentYaw

        return when (plan) {
            is RotationAxisPlan.Continuous -> RotationAngles.step(
                currentYaw = currentYaw,
                targetYaw = plan.targetYaw,
                direction = plan.direction,
                maxStep = plan.speedDegreesPerTick,
            )
            is RotationAxisPlan.OneShot -> {
                when {
                    plan.durationTicks > 0 && gameTime < plan.submittedTick + plan.durationTicks -> {
                        // Ticks at or before submission clamp to zero elapsed and hold the current yaw.
                        val elapsedTicks = (gameTime - plan.submittedTick).coerceAtLeast(0L)
                        if (elapsedTicks == 0L) {
                            currentYaw
                        } else {
                            // Spreads the remaining gap evenly over the ticks left. For example,
                            // with durationTicks 4 submitted at tick 10, tick 11 gives remaining 4
                            // and moves a quarter of the gap, tick 13 gives remaining 2 and moves
                            // half, and from tick 14 the else branch snaps to the target.
                            val remainingTicks = (plan.durationTicks - elapsedTicks + 1L).coerceAtLeast(1L)
                            RotationAngles.step(currentYaw, plan.targetYaw, plan.direction, abs(delta) / remainingTicks)
                        }
                    }
                    else -> RotationAngles.wrap(currentYaw + delta)
                }
            }
        }
    }

    private fun atTarget(currentYaw: Float, plan: RotationAxisPlan): Boolean {
        return abs(RotationAngles.directedDelta(currentYaw, plan.targetYaw, plan.direction)) <= TARGET_EPSILON
    }
}
