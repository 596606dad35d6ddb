/*
 * Contract for judging whether a skill may traverse an edge, answering ALLOW, DENY or DELAY, where
 * the target may be null.
 */
package cn.velvatec.npc.ai.navigation.provider

import cn.velvatec.npc.ai.navigation.core.Path
import net.minecraft.core.BlockPos

interface SkillAvailabilityProvider {

    enum class Decision {
        ALLOW,
        DENY,
        DELAY
    }

    fun canUseSkillForTraversal(
        edgeTag: Path.EdgeTag,
        from: BlockPos,
        to: BlockPos?
    ): Decision

    /**
     * All tags are included in planning unless overridden.
     */
    fun shouldConsiderInPlanning(edgeTag: Path.EdgeTag): Boolean = true
}
