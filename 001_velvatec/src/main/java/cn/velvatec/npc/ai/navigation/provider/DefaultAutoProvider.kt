/*
 * Decides, per edge tag, whether a skill may cover a move between two block positions. It bounds
 * the horizontal distance in the x-z plane and the vertical change between them. Tags without
 * their own branch are always allowed.
 */
package cn.velvatec.npc.ai.navigation.provider

import cn.velvatec.npc.ai.navigation.core.Path
import net.minecraft.core.BlockPos
import kotlin.math.hypot

class DefaultAutoProvider : SkillAvailabilityProvider {

    override fun canUseSkillForTraversal(edgeTag: Path.EdgeTag, from: BlockPos, to: BlockPos?): SkillAvailabilityProvider.Decision {
        // With no target there is no distance to test, so the five movement tags are denied and
        // every other tag is allowed.
        if (to == null) {
            return when (edgeTag) {
                Path.EdgeTag.JUMP, Path.EdgeTag.DASH, Path.EdgeTag.CLIMB,
                Path.EdgeTag.VAULT, Path.EdgeTag.FLY ->
                    SkillAvailabilityProvider.Decision.DENY
                else -> SkillAvailabilityProvider.Decision.ALLOW
            }
        }

        val dx = (to.x - from.x).toDouble()
        val dy = (to.y - from.y).toDouble()
        val dz = (to.z - from.z).toDouble()
        // Horizontal distance ignores y; for example, dx 3 and dz 4 give 5.
        val horizontal = hypot(dx, dz)

        return when (edgeTag) {
            Path.EdgeTag.JUMP -> {
                when {
                    // A jump needs 0.6 to 6 horizontal, at most 3.5 up and at most 5 down; values
                    // exactly on a bound still pass.
                    horizontal < 0.6 || horizontal > 6.0 -> SkillAvailabilityProvider.Decision.DENY
                    dy > 3.5 || dy < -5.0 -> SkillAvailabilityProvider.Decision.DENY
                    else -> SkillAvailabilityProvider.Decision.ALLOW
                }
            }
            Path.EdgeTag.DASH -> {
                when {
                    // A dash needs 0.8 to 8 horizontal and at most 1.5 rise or drop, so in whole
                    // blocks it stays level or moves one up or down.
                    horizontal < 0.8 -> SkillAvailabilityProvider.Decision.DENY
                    horizontal > 8.0 -> SkillAvailabilityProvider.Decision.DENY
                    kotlin.math.abs(dy) > 1.5 -> SkillAvailabilityProvider.Decision.DENY
                    else -> SkillAvailabilityProvider.Decision.ALLOW
                }
            }
            Path.EdgeTag.CLIMB -> {
                when {
                    // A climb must rise, and horizontal distance is ignored; since positions are
                    // integers, only rises of 1 to 12 pass.
                    dy <= 0.3 -> SkillAvailabilityProvider.Decision.DENY
                    dy > 12.0 -> SkillAvailabilityProvider.Decision.DENY
                    else -> SkillAvailabilityProvider.Decision.ALLOW
                }
            }
            Path.EdgeTag.VAULT -> {
                when {
                    // A vault needs 0.5 to 2.5 horizontal and dy between -1 and 1.
                    horizontal < 0.5 || horizontal > 2.5 -> SkillAvailabilityProvider.Decision.DENY
                    kotlin.math.abs(dy) > 1.2 -> SkillAvailabilityProvider.Decision.DENY
                    else -> SkillAvailabilityProvider.Decision.ALLOW
                }
            }
            Path.EdgeTag.FLY -> {
                when {
                    // A fly is never denied; past 16 horizontal, for example dx 20 and dz 0, it is
                    // only delayed.
                    horizontal > 16.0 -> SkillAvailabilityProvider.Decision.DELAY
                    else -> SkillAvailabilityProvider.Decision.ALLOW
                }
            }
            else -> SkillAvailabilityProvider.Decision.ALLOW
        }
    }

    override fun shouldConsiderInPlanning(edgeTag: Path.EdgeTag): Boolean {
        // Every tag takes part in planning, the same as the interface default.
        return true
    }
}
