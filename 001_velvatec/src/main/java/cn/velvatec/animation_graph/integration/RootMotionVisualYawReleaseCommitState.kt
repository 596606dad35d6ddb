/*
 * Keeps the visual yaw, starting body yaw and desired yaw while an intent is active, then emits
 * one commit on the first usable release tick. Callers feed it once per tick via update, and reset
 * clears everything once release goes past eight ticks.
 */
package cn.velvatec.animation_graph.integration

import net.minecraft.util.Mth

class RootMotionVisualYawReleaseCommitState {
    private var activeTicks = 0
    private var committedForCurrentRelease = false
    private var latestVisualYawRad: Double? = null
    private var episodeBaseBodyYawDeg: Float? = null
    private var latestDesiredYawDeg: Float? = null

    fun update(
        intentActive: Boolean,
        releaseTicks: Int,
        sampledVisualYawRad: Double?,
        bodyYawDeg: Float,
        desiredYawDeg: Float?
    ): RootMotionVisualYawReleaseCommit? {
        // Non-finite inputs become null so they never overwrite a latched value; desired yaw is
        // also wrapped to the -180..180 degree range.
        val finiteSample = sampledVisualYawRad?.takeIf { it.isFinite() }
        val finiteBodyYaw = bodyYawDeg.takeIf { it.isFinite() }
        val finiteDesiredYaw = desiredYawDeg?.takeIf { it.isFinite() }?.let(Mth::wrapDegrees)

        if (intentActive) {
            // Base body yaw is taken only on the first active tick, so later ticks cannot move the
            // episode's reference.
            if (activeTicks == 0) {
                episodeBaseBodyYawDeg = finiteBodyYaw
            }
            activeTicks++
            committedForCurrentRelease = false
            finiteSample?.let { latestVisualYawRad = it }
            finiteDesiredYaw?.let { latestDesiredYawDeg = it }
            return null
        }

        // Zero or negative release ticks leave the state as it is; anything above eight drops the
        // episode.
        if (releaseTicks !in 1..8) {
            if (releaseTicks > 8) reset()
            return null
        }
        if (activeTicks < MIN_ACTIVE_TICKS_BEFORE_COMMIT || committedForCurrentRelease) {
            return null
        }

        // If there is no sample at all, nothing is marked committed, so a later release tick in
        // the window can still commit.
        val visualYawRad = latestVisualYawRad ?: finiteSample ?: return null
        committedForCurrentRelease = true
        // Zeroing activeTicks blocks any further commit until a new active run. For example, 3
        // active ticks followed by release ticks 1 and 2 give one commit, then null.
        activeTicks = 0
        return RootMotionVisualYawReleaseCommit(
            visualYawRad = visualYawRad,
            baseBodyYawDeg = episodeBaseBodyYawDeg ?: finiteBodyYaw ?: 0.0f,
            desiredYawDeg = latestDesiredYawDeg ?: finiteDesiredYaw
        ).also {
            latestVisualYawRad = null
            episodeBaseBodyYawDeg = null
            latestDesiredYawDeg = null
        }
    }

    fun reset() {
        activeTicks = 0
        committedForCurrentRelease = false
        latestVisualYawRad = null
        episodeBaseBodyYawDeg = null
        latestDesiredYawDeg = null
    }

    companion object {
        private const val MIN_ACTIVE_TICKS_BEFORE_COMMIT = 1
    }
}
