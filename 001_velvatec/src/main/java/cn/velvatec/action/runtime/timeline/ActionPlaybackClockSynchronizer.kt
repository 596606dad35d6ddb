/*
 * Projects a received authoritative playback anchor forward in time and steers the local playback
 * clock toward it. project turns an anchor receipt into a target by adding network tick delay and
 * time elapsed since receipt, scaled by play rate, to the anchor's total time. correct compares
 * local and target total times and picks NONE, HARD or SMOOTH. Both convert between position plus
 * loop cycle and a single total time through totalTime and targetFromTotal, so looping modes
 * compare across loop boundaries while ONCE clocks use only position. The object holds no state;
 * callers pass the current local clock on each call.
 */
package cn.velvatec.action.runtime.timeline

import cn.velvatec.action.runtime.playback.ActionPlaybackMode
import cn.velvatec.action.runtime.playback.ActionPlaybackStatus
import kotlin.math.abs
import kotlin.math.floor

/** Converges the animation base clock to an authoritative clock without frame-rate-dependent snapping. */
object ActionPlaybackClockSynchronizer {
    /**
     * Length of one game tick: a game-time difference is multiplied by it, so a 3-tick lag becomes
     * 0.15 seconds.
     */
    private const val TICK_SECONDS = 0.05
    /**
     * Errors at or below this are left uncorrected, so tiny mismatches cause no nudges on each
     * frame.
     */
    private const val DEAD_ZONE_SECONDS = 0.004
    /**
     * Absolute errors at or above this force a HARD rebase, unless a backward error can be
     * absorbed without rewinding.
     */
    private const val HARD_REBASE_SECONDS = 0.08
    /**
     * Time scale for smooth recovery: the per-frame ratio is delta divided by it, and backward
     * slowdown scales with error divided by it.
     */
    private const val SMOOTH_RECOVERY_SECONDS = 0.12

    /**
     * Bounds one same-source backward correction to current animation jitter instead of removing an
     * arbitrary fraction of already rendered forward motion. Larger external skew is a stream reset.
     */
    private const val MAX_MONOTONIC_BACKWARD_DRIFT_SECONDS = 0.25

    /** Projects the received anchor forward by the network delay and the time elapsed since receipt. */
    fun project(received: ActionPlaybackClockAnchorReceipt, nowNanoTime: Long): ActionPlaybackClockTarget {
        val anchor = received.anchor
        // Anchors that are not playing are not advanced; the target is the anchor as received.
        if (anchor.status != ActionPlaybackStatus.PLAYING) {
            return ActionPlaybackClockTarget(
                anchor.position,
                anchor.cycle,
                anchor.status,
                anchor.playRate,
                anchor.loopCycle
            )
        }
        // A receipt game time earlier than the server stamp clamps to zero delay, so projection
        // never moves the anchor backward.
        val networkTickDelay = (received.receivedClientGameTime - anchor.serverGameTime)
            .coerceAtLeast(0L) * TICK_SECONDS
        val elapsedAfterReceipt = (nowNanoTime - received.receivedNanoTime)
            .coerceAtLeast(0L) / 1_000_000_000.0
        // Example: a 2-tick lag (0.1 s) plus 0.05 s since receipt at play rate 2.0 gives 0.3 s of
        // animation advance.
        val authoredAdvance = (networkTickDelay + elapsedAfterReceipt) * anchor.playRate
        // Passing cycle minus loopCycle as the traversal offset keeps the non-loop part of cycle,
        // while loopCycle is recomputed from the advanced total.
        return targetFromTotal(
            totalTime(anchor.position, anchor.loopCycle, anchor.animationLength, anchor.mode) + authoredAdvance,
            anchor.animationLength,
            anchor.mode,
            anchor.status,
            anchor.playRate,
            anchor.cycle - anchor.loopCycle
        )
    }

    /** Converges local position to authoritative target using a single bounded exponential factor — O(1) math, no iteration. */
    fun correct(
        localPosition: Double,
        localCycle: Long,
        localStatus: ActionPlaybackStatus,
        target: ActionPlaybackClockTarget,
        animationLength: Double,
        mode: ActionPlaybackMode,
        deltaSeconds: Double,
        newSession: Boolean,
        forceRebase: Boolean = false,
        minimumPosition: Double = localPosition,
        minimumCycle: Long = localCycle,
        localLoopCycle: Long = localCycle,
        minimumLoopCycle: Long = minimumCycle
    ): ActionPlaybackClockCorrection {
        // Comparing total times measures an error across a loop boundary as time rather than as a
        // position jump of nearly one length.
        val localTotal = totalTime(localPosition, localLoopCycle, animationLength, mode)
        val targetTotal = totalTime(target.position, target.loopCycle, animationLength, mode)
        // The floor used for backward recovery can never exceed the local total.
        val minimumTotal = totalTime(
            minimumPosition,
            minimumLoopCycle,
            animationLength,
            mode
        ).coerceAtMost(localTotal)
        val error = targetTotal - localTotal

        // A stale, non-terminal target must not revive a session that already finished locally.
        val localTerminal = localStatus == ActionPlaybackStatus.COMPLETED ||
            localStatus == ActionPlaybackStatus.INTERRUPTED
        val targetTerminal = target.status == ActionPlaybackStatus.COMPLETED ||
            target.status == ActionPlaybackStatus.INTERRUPTED
        if (!newSession && !forceRebase && target.cycle <= localCycle && localTerminal && !targetTerminal) {
            return ActionPlaybackClockCorrection(
                localPosition,
                localCycle,
                localStatus,
                target.playRate,
                ActionPlaybackClockCorrectionMode.NONE,
                error,
                loopCycle = localLoopCycle
            )
        }

        // Backward errors while playing are absorbed by slowing advancement instead of rewinding,
        // as long as they stay in the same loop or within the monotonic drift bound.
        val statusChanged = localStatus != target.status
        // Example: local 1.30 s and target 1.10 s in the same loop give an error of -0.2, which
        // qualifies even though it exceeds HARD_REBASE_SECONDS; on a new session it qualifies only
        // up to 0.25 s.
        val canRecoverBackwardWithoutRewind = localStatus == ActionPlaybackStatus.PLAYING &&
            target.status == ActionPlaybackStatus.PLAYING && error < 0.0 &&
                (
                    (!newSession && target.loopCycle == localLoopCycle) ||
                        abs(error) <= MAX_MONOTONIC_BACKWARD_DRIFT_SECONDS
                    )
        // Snaps to the target when forced, when status differs, when the target is not playing, or
        // when an error that cannot be absorbed occurs on a new session or reaches 0.08 s.
        val mustRebase = forceRebase ||
            statusChanged ||
                target.status != ActionPlaybackStatus.PLAYING ||
                    (!canRecoverBackwardWithoutRewind && (newSession || abs(error) >= HARD_REBASE_SECONDS))
        if (mustRebase) {
            return ActionPlaybackClockCorrection(
                target.position,
                target.cycle,
                target.status,
                target.playRate,
                ActionPlaybackClockCorrectionMode.HARD,
                error,
                loopCycle = target.loopCycle
            )
        }

        // Local and target statuses are equal here, because a status change would already have
        // rebased.
        if (abs(error) <= DEAD_ZONE_SECONDS) {
            return ActionPlaybackClockCorrection(
                localPosition,
                localCycle,
                target.status,
                target.playRate,
                ActionPlaybackClockCorrectionMode.NONE,
                error,
                loopCycle = localLoopCycle
            )
        }

        // A non-finite or non-positive frame delta becomes zero, which the ratio clamp below still
        // lifts to 0.05.
        val safeDelta = if (abs(deltaSeconds) <= Double.MAX_VALUE && deltaSeconds > 0.0) {
            deltaSeconds
        } else { 0.0 }
        // Example: a 16 ms frame removes 0.016 / 0.12 ≈ 13% of the error; the clamp keeps each
        // frame's share between 5% and 50%.
        val recoveryRatio = (safeDelta / SMOOTH_RECOVERY_SECONDS)
            .coerceIn(0.05, 0.50)
        val corrected = localTotal + error * recoveryRatio
        // A backward correction may not drop below the minimum total, so motion that was already
        // rendered is not rewound past it.
        val correctedTotal = if (canRecoverBackwardWithoutRewind) {
            corrected.coerceAtLeast(minimumTotal)
        } else { corrected }
        // Example: an error of -0.06 gives a scale of 0.5, and errors of 0.12 s or more give 0;
        // forward errors keep 1.0.
        val advanceScale = if (canRecoverBackwardWithoutRewind) {
            (1.0 - abs(error) / SMOOTH_RECOVERY_SECONDS).coerceIn(0.0, 1.0)
        } else {
            1.0
        }
        // Converting back with the target's traversal offset makes cycle equal to the target's
        // non-loop part plus the corrected loop count.
        val correctedTarget = targetFromTotal(
            correctedTotal,
            animationLength,
            mode,
            target.status,
            target.playRate,
            target.cycle - target.loopCycle
        )
        return ActionPlaybackClockCorrection(
            correctedTarget.position,
            correctedTarget.cycle,
            correctedTarget.status,
            correctedTarget.playRate,
            ActionPlaybackClockCorrectionMode.SMOOTH,
            error,
            advanceScale,
            correctedTarget.loopCycle
        )
    }

    /** Splits a total time into a loop cycle and the position inside that loop. */
    private fun targetFromTotal(
        total: Double,
        length: Double,
        mode: ActionPlaybackMode,
        status: ActionPlaybackStatus,
        playRate: Double,
        traversalOffset: Long
    ): ActionPlaybackClockTarget {
        // A non-finite or non-positive length falls back to 1.0 so the division below is defined;
        // NaN fails both checks.
        val safeLength = if (abs(length) <= Double.MAX_VALUE && length > 0.0) length else 1.0
        // NaN and infinite totals become 0, and negative totals clamp to 0.
        val safeTotal = if (abs(total) <= Double.MAX_VALUE) total.coerceAtLeast(0.0) else 0.0
        val safeTraversalOffset = traversalOffset.coerceAtLeast(0L)
        // ONCE clamps to the length, reports loopCycle 0 and uses the traversal offset alone as
        // cycle.
        if (mode == ActionPlaybackMode.ONCE) {
            return ActionPlaybackClockTarget(
                safeTotal.coerceAtMost(safeLength),
                safeTraversalOffset,
                status,
                playRate,
                0L
            )
        }
        // Example: total 2.5 with length 1.0 gives loopCycle 2 and position 0.5.
        val loopCycle = floor(safeTotal / safeLength).toLong().coerceAtLeast(0L)
        val position = (safeTotal - loopCycle * safeLength).coerceIn(0.0, safeLength)
        return ActionPlaybackClockTarget(
            position,
            safeTraversalOffset + loopCycle,
            status,
            playRate,
            loopCycle
        )
    }

    /** Total time across completed loops plus the position; once clocks use only their position. */
    private fun totalTime(position: Double, loopCycle: Long, length: Double, mode: ActionPlaybackMode): Double {
        val safeLength = if (abs(length) <= Double.MAX_VALUE && length > 0.0) length else 1.0
        val safePosition = if (abs(position) <= Double.MAX_VALUE) {
            // The position is clamped into one loop, so an out-of-range value cannot count as
            // extra loops.
            position.coerceIn(0.0, safeLength)
        } else { 0.0 }
        if (mode == ActionPlaybackMode.ONCE) {
            return safePosition
        }
        // Negative loop cycles count as zero.
        return loopCycle.coerceAtLeast(0L) * safeLength + safePosition
    }
}
