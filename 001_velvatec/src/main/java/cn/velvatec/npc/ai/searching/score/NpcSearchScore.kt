package cn.velvatec.npc.ai.searching.score

/**
 * The search score an NPC keeps for each candidate target. Each tick the target is in sight the
 * score rises by the visible rays, less a penalty for distance; each tick out of sight it falls.
 * A target whose score reaches the threshold may be taken and kept as the NPC's target.
 */
object NpcSearchScore {
    data class Config(
        val threshold: Double = 50.0,
        val maxScore: Double = 100.0,
        /** Gain per tick for each visible ray. */
        val gainPerVisibleRay: Double = 1.0,
        /** Gain taken off per tick for each point of distance correction. */
        val distancePenalty: Double = 0.5,
        /** The least gain per tick while the target is in sight, however far. */
        val minVisibleGain: Double = 0.5,
        /** Loss per tick while the target is out of sight. */
        val decayPerTick: Double = 2.0,
        /** Ticks counted at most between two updates, so a long gap does not swing the score. */
        val maxElapsedTicks: Long = 20L,
    )

    data class Input(
        val visibleRayCount: Int,
        val distanceCorrection: Int,
        val distance: Double,
        val worldTick: Long,
    )

    data class Result(
        val score: Double,
        val allowed: Boolean,
        val visibleRayCount: Int,
    )

    /**
     * The score of one NPC for one target and the tick it was last updated.
     */
    class State {
        var score: Double = 0.0
            private set
        var lastTick: Long = Long.MIN_VALUE
            private set

        /**
         * lastTick is left alone and the value is not clamped, so the next update still counts
         * ticks since the last real update.
         */
        fun setScore(value: Double) {
            score = value
        }

        internal fun advance(value: Double, tick: Long) {
            score = value
            lastTick = tick
        }
    }

    private val DEFAULT = Config()

    fun defaultConfig(): Config = DEFAULT

    /**
     * Advances the state to input.worldTick and returns the new score. A second update in the same
     * tick changes nothing; without a state the target scores 0 and is not allowed.
     */
    fun update(state: State?, config: Config, input: Input): Result {
        if (state == null) return Result(0.0, false, input.visibleRayCount)
        // Ticks going backwards count as 0 and leave the score unchanged; a gap of 100 ticks
        // counts as 20 by default.
        val elapsed = when {
            // A first update counts as one tick; subtracting Long.MIN_VALUE would overflow.
            state.lastTick == Long.MIN_VALUE -> 1L
            else -> (input.worldTick - state.lastTick).coerceIn(0L, config.maxElapsedTicks)
        }
        // With the defaults, 8 visible rays and correction 6 give 8 - 3 = 5 per tick; 1 ray with
        // correction 4 gives -1, raised to 0.5, so a visible target never loses score.
        val perTick = if (input.visibleRayCount > 0) {
            (input.visibleRayCount * config.gainPerVisibleRay - input.distanceCorrection * config.distancePenalty)
                .coerceAtLeast(config.minVisibleGain)
        } else {
            -config.decayPerTick
        }
        // Kept within 0 to maxScore. At 5 per tick a target rises from 0 to the threshold of 50 in
        // 10 ticks, then falls 2 per tick once out of sight.
        val score = (state.score + perTick * elapsed).coerceIn(0.0, config.maxScore)
        state.advance(score, input.worldTick)
        return Result(score, score >= config.threshold, input.visibleRayCount)
    }
}
