/*
 * Lowers the pelvis along the gravity direction so that IK foot targets farther away than in the
 * FK pose can be reached, and eases that offset over frames. solve applies the offset to a pelvis
 * transform, while calculateOffset returns the same offset as a vector. Both advance the same
 * currentPullDown, so calling both in one frame eases it twice. reset sets the smoothing back to
 * zero.
 */
package cn.velvatec.animation_graph.nodes.stride

import cn.velvatec.animation.playback.data.AnimationPlaybackKeyData
import com.google.gson.JsonObject
import net.minecraft.world.phys.Vec3

class PelvisIkFootSolver(
    val enabled: Boolean = true,
    val maxPullDown: Float = 0.5f,
    val interpSpeed: Float = 10f
) {
    /**
     * Smoothed pull-down length carried between calls; it is the only mutable state.
     */
    var currentPullDown: Float = 0f
        private set

    fun solve(
        pelvisTransform: AnimationPlaybackKeyData,
        fkFootDistancesToPelvis: List<Float>,
        ikFootLocations: List<Vec3>,
        gravityDirection: Vec3,
        deltaTime: Float
    ): AnimationPlaybackKeyData {
        if (!enabled) return pelvisTransform

        val pelvisPos = pelvisTransform.position

        var maxRequiredPullDown = 0f

        for (i in ikFootLocations.indices) {
            // A foot with no FK distance uses 0, so its whole distance from the pelvis counts as
            // required pull-down.
            val fkDistance = fkFootDistancesToPelvis.getOrElse(i) { 0f }
            val ikDistance = pelvisPos.distanceTo(ikFootLocations[i]).toFloat()

            if (ikDistance > fkDistance) {
                val requiredPullDown = ikDistance - fkDistance
                maxRequiredPullDown = maxOf(maxRequiredPullDown, requiredPullDown)
            }
        }

        // Example: feet needing 0.3 and 0.8 give a maximum of 0.8, which the default maxPullDown
        // clamps to 0.5.
        val targetPullDown = minOf(maxRequiredPullDown, maxPullDown)

        // Example: interpSpeed 10 and deltaTime 0.05 give alpha 0.5, moving the pull-down from 0
        // to 0.25 toward a target of 0.5. A deltaTime of zero or less snaps straight to the
        // target.
        val interpAlpha = if (deltaTime > 0f) {
            (interpSpeed * deltaTime).coerceIn(0f, 1f)
        } else {
            1f
        }
        currentPullDown += (targetPullDown - currentPullDown) * interpAlpha

        // Tiny offsets return the transform untouched, but currentPullDown keeps its small value
        // for the next frame.
        if (currentPullDown < 0.00001f) {
            return pelvisTransform
        }

        // gravityDirection is scaled as given, so its length also scales the offset.
        val offset = gravityDirection.scale(currentPullDown.toDouble())
        return pelvisTransform.copy(
            position = pelvisTransform.position.add(offset)
        )
    }

    /**
     * Runs the same steps as solve on a bare pelvis position and returns only the offset, or zero
     * when disabled or negligible.
     */
    fun calculateOffset(
        pelvisPos: Vec3,
        fkFootDistancesToPelvis: List<Float>,
        ikFootLocations: List<Vec3>,
        gravityDirection: Vec3,
        deltaTime: Float
    ): Vec3 {
        if (!enabled) return Vec3.ZERO

        var maxRequiredPullDown = 0f

        for (i in ikFootLocations.indices) {
            val fkDistance = fkFootDistancesToPelvis.getOrElse(i) { 0f }
            val ikDistance = pelvisPos.distanceTo(ikFootLocations[i]).toFloat()

            if (ikDistance > fkDistance) {
                val requiredPullDown = ikDistance - fkDistance
                maxRequiredPullDown = maxOf(maxRequiredPullDown, requiredPullDown)
            }
        }

        val targetPullDown = minOf(maxRequiredPullDown, maxPullDown)

        val interpAlpha = if (deltaTime > 0f) {
            (interpSpeed * deltaTime).coerceIn(0f, 1f)
        } else {
            1f
        }
        currentPullDown += (targetPullDown - currentPullDown) * interpAlpha

        if (currentPullDown < 0.00001f) {
            return Vec3.ZERO
        }

        return gravityDirection.scale(currentPullDown.toDouble())
    }

    fun reset() {
        currentPullDown = 0f
    }

    companion object {
        /**
         * DEFAULT and DISABLED are single shared instances, so everything that uses them shares
         * one currentPullDown.
         */
        val DEFAULT = PelvisIkFootSolver()

        val DISABLED = PelvisIkFootSolver(enabled = false)

        fun fromJson(json: JsonObject?): PelvisIkFootSolver {
            // A missing config falls back to a fresh instance with default settings, so its
            // smoothing state is not shared.
            if (json == null) return PelvisIkFootSolver()
            return PelvisIkFootSolver(
                enabled = json.get("enabled")?.asBoolean ?: true,
                maxPullDown = json.get("maxPullDown")?.asFloat ?: 0.5f,
                interpSpeed = json.get("interpSpeed")?.asFloat ?: 10f
            )
        }
    }
}
