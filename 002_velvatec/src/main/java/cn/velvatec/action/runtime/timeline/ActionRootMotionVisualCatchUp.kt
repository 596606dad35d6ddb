@file:JvmName("ActionRootMotionVisualCatchUp")

package cn.velvatec.action.runtime.timeline

import kotlin.math.abs
import kotlin.math.min
import kotlin.math.sign

/**
 * Positions and local times closer than this count as equal, so tiny moves count as no movement.
 */
private const val CATCH_UP_EPSILON = 1.0e-6

/**
 * The replay ranges taken for this frame and the ones left for later frames.
 */
data class ActionRootMotionVisualCatchUpBatch(
    val consumed: List<ActionAnimationSequenceRange>,
    val remaining: List<ActionAnimationSequenceRange>,
)

/**
 * Where the root motion skipped by a visual cursor sync starts: a timeline position in a cycle.
 */
data class ActionRootMotionVisualCatchUpStart(
    val position: Double,
    val cycle: Long,
)

/**
 * A sync that moved the cursor forward skipped the motion from the old cursor on; one that moved
 * it back skipped nothing. After a section jump the motion before the jump target belongs to
 * another section, so the catch-up starts at the target, in the synchronized cycle, unless the
 * cursor is already before it.
 */
fun resolveRootMotionVisualCatchUpStart(
    beforePosition: Double,
    beforeCycle: Long,
    afterPosition: Double,
    afterCycle: Long,
    externalJumpTargetTime: Double? = null,
): ActionRootMotionVisualCatchUpStart? {
    /**
     * A jump target replaces the before/after comparison. When it lies past the synchronized
     * cursor, nothing has been skipped yet.
     */
    if (externalJumpTargetTime != null) {
        return if (externalJumpTargetTime <= afterPosition + CATCH_UP_EPSILON) {
            ActionRootMotionVisualCatchUpStart(externalJumpTargetTime, afterCycle)
        } else {
            null
        }
    }
    /**
     * Any later cycle counts as forward, whatever the positions. In the same cycle the cursor must
     * advance by more than the tolerance, and an earlier cycle is never forward.
     */
    val forward = afterCycle > beforeCycle ||
        afterCycle == beforeCycle && afterPosition > beforePosition + CATCH_UP_EPSILON
    return if (forward) ActionRootMotionVisualCatchUpStart(beforePosition, beforeCycle) else null
}

/**
 * Replays the skipped ranges behind this frame's own ranges, at twice the pace the playback
 * advanced this frame, so the gap closes over the following frames: the frame's ranges queue
 * behind the gap, and ranges worth two frame advances of local time are consumed from the front
 * (a range is split where the budget ends). A frame that advanced nothing consumes nothing.
 */
fun takeRootMotionVisualReplayBatch(
    gapRanges: List<ActionAnimationSequenceRange>,
    currentRanges: List<ActionAnimationSequenceRange>,
): ActionRootMotionVisualCatchUpBatch {
    val queue = gapRanges + currentRanges
    // Direction is ignored and each range counts by its length. E.g. frame ranges spanning 0.1 and
    // 0.05 give a budget of 0.3.
    var budget = currentRanges.sumOf { abs(it.toLocalTime - it.fromLocalTime) } * 2.0
    // The whole queue is left for later, gap first.
    if (budget <= CATCH_UP_EPSILON) return ActionRootMotionVisualCatchUpBatch(emptyList(), queue)
    val consumed = mutableListOf<ActionAnimationSequenceRange>()
    val remaining = mutableListOf<ActionAnimationSequenceRange>()
    queue.forEach { range ->
        val span = abs(range.toLocalTime - range.fromLocalTime)
        when {
            // Once the budget is spent, every later range stays in the queue, in order.
            budget <= CATCH_UP_EPSILON -> remaining += range
            // A range within tolerance of what is left is taken whole, so a tiny leftover never
            // splits it.
            span <= budget + CATCH_UP_EPSILON -> {
                consumed += range
                budget -= span
            }
            else -> {
                val direction = sign(range.toLocalTime - range.fromLocalTime)
                // E.g. a range from 1.0 to 0.4 with 0.2 of budget left splits at 0.8. The part
                // from 1.0 to 0.8 is consumed and the part from 0.8 to 0.4 remains.
                val split = range.fromLocalTime + direction * min(budget, span)
                consumed += range.copy(toLocalTime = split)
                remaining += range.copy(fromLocalTime = split)
                budget = 0.0
            }
        }
    }
    return ActionRootMotionVisualCatchUpBatch(consumed, remaining)
}
