/*
 * Decides how many timeline frames each resolve call should advance as game ticks move forward.
 * Each call adds the caller's physics frames to a count kept for the current tick. When the tick
 * advances, frames that fell short of the expected count go into a capped pending queue, and later
 * calls release them a bounded number at a time. reset clears this state and can suppress queuing
 * for a number of the following forward advances.
 */
package cn.velvatec.animation.playback.controller

import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost
import kotlin.ranges.coerceIn

/**
 * Converts elapsed game ticks into timeline frame steps.
 *
 * Each game tick is expected to produce [expectedFramesPerGameTick] frames. Frames
 * that were not produced before the game tick advanced are queued as catch-up
 * frames and released a limited number at a time on later updates.
 */
class AnimationPlaybackTimelineCadenceCompensator(
    private val expectedFramesPerGameTick: Int = 3.coerceAtLeast(1),
    private val maxFramesPerUpdate: Int = expectedFramesPerGameTick,
    private val maxCatchUpFramesPerUpdate: Int = 1,
    private val maxPendingCatchUpFrames: Int = expectedFramesPerGameTick * 2,
) {
    /**
     * Null until the first usable tick arrives, and again after reset.
     */
    private var currentGameTick: Long? = null
    /**
     * Capped at expectedFramesPerGameTick, so it never exceeds one tick's worth of frames.
     */
    private var producedFramesInCurrentGameTick: Int = 0
    private var pendingCatchUpFrames: Int = 0
    private var suppressCatchUpGameTicks: Int = 0

    fun resolve(gameTick: Long?, physicsFrameSteps: Int): AnimationTimelineDeltaSample {
        // Clamps the input to 1..maxFramesPerUpdate; with the defaults, 0 becomes 1 and 5 becomes
        // 3.
        val safePhysicsFrames = physicsFrameSteps.coerceIn(1, maxFramesPerUpdate.coerceAtLeast(1))
        // A null tick or Long.MIN_VALUE leaves all state untouched and yields only the clamped
        // physics frames, with no catch-up.
        if (gameTick == null || gameTick == Long.MIN_VALUE) {
            return AnimationTimelineDeltaSample(
                frameSteps = safePhysicsFrames,
                catchUpFrames = 0,
                currentGameTick = null,
                previousGameTick = currentGameTick,
                rawElapsedGameTicks = null,
                reason = "missing_game_tick",
            )
        }
        val tick = gameTick
        val previous = currentGameTick
        var rawElapsedGameTicks: Long? = null
        val reason = when {
            // The first sample only anchors the tick, so nothing is counted as missing.
            previous == null -> {
                currentGameTick = tick
                producedFramesInCurrentGameTick = 0
                pendingCatchUpFrames = 0
                "first_game_sample"
            }

            tick > previous -> {
                rawElapsedGameTicks = tick - previous
                // Elapsed ticks are capped at MAX_CATCH_UP_GAME_TICKS. With the defaults, going
                // from tick 10 to tick 12 after 1 produced frame gives expectedFrames 6 and
                // missingFrames 5.
                val expectedFrames = rawElapsedGameTicks
                    .coerceAtMost(MAX_CATCH_UP_GAME_TICKS.toLong())
                    .toInt()
                    .coerceAtLeast(1) * expectedFramesPerGameTick
                val missingFrames = (expectedFrames - producedFramesInCurrentGameTick).coerceAtLeast(0)
                val suppressCatchUp = suppressCatchUpGameTicks > 0
                // During warmup, missing frames are discarded instead of queued, and each forward
                // advance uses up one suppressed tick.
                if (suppressCatchUp) {
                    suppressCatchUpGameTicks--
                } else {
                    // With the defaults the queue is capped at 6, so the 5 missing frames from the
                    // example are all queued.
                    pendingCatchUpFrames = (pendingCatchUpFrames + missingFrames)
                        .coerceAtMost(maxPendingCatchUpFrames)
                }
                currentGameTick = tick
                producedFramesInCurrentGameTick = 0
                when {
                    suppressCatchUp && missingFrames > 0 -> "game_tick_warmup"
                    missingFrames > 0 -> "game_tick_catch_up"
                    else -> "game_tick_aligned"
                }
            }

            tick < previous -> {
                // The game tick went backwards: drop all cadence state.
                currentGameTick = tick
                producedFramesInCurrentGameTick = 0
                pendingCatchUpFrames = 0
                suppressCatchUpGameTicks = 0
                // The elapsed value is negative here and is only reported in the returned sample.
                rawElapsedGameTicks = tick - previous
                "game_tick_rewind"
            }

            else -> "same_game_tick"
        }
        // Catch-up only fills the room left under maxFramesPerUpdate, and is further limited to
        // maxCatchUpFramesPerUpdate. With the defaults, 1 physics frame gives a budget of min(3-1,
        // 1) = 1, and 3 physics frames give 0.
        val catchUpBudget = (maxFramesPerUpdate - safePhysicsFrames)
            .coerceAtMost(maxCatchUpFramesPerUpdate.coerceAtLeast(0))
            .coerceAtLeast(0)
        val catchUpFrames = pendingCatchUpFrames.coerceAtMost(catchUpBudget)
        pendingCatchUpFrames -= catchUpFrames
        // The count is taken after any tick switch, so these frames belong to the current tick.
        // Catch-up frames are never counted.
        producedFramesInCurrentGameTick = (producedFramesInCurrentGameTick + safePhysicsFrames)
            .coerceAtMost(expectedFramesPerGameTick)
        return AnimationTimelineDeltaSample(
            frameSteps = safePhysicsFrames + catchUpFrames,
            catchUpFrames = catchUpFrames,
            currentGameTick = tick,
            previousGameTick = previous,
            rawElapsedGameTicks = rawElapsedGameTicks,
            reason = reason,
        )
    }

    /**
     * Clears the cadence state. Catch-up is suppressed for the next
     * [suppressCatchUpGameTicks] forward game tick advances.
     */
    fun reset(suppressCatchUpGameTicks: Int = 0) {
        // After reset, the next tick is treated as a first sample.
        currentGameTick = null
        producedFramesInCurrentGameTick = 0
        pendingCatchUpFrames = 0
        this.suppressCatchUpGameTicks = suppressCatchUpGameTicks.coerceAtLeast(0)
    }

    private companion object {
        /**
         * Bounds how many elapsed ticks a single advance can turn into expected frames.
         */
        private const val MAX_CATCH_UP_GAME_TICKS = 20
    }
}
