/*
 * Models one path-edge traversal as a request, with endpoints and safety flags, and a result, with
 * the availability decision and whether it executed.
 */
package cn.velvatec.npc.ai.navigation.following

import cn.velvatec.npc.ai.navigation.core.Path
import cn.velvatec.npc.ai.navigation.provider.SkillAvailabilityProvider
import java.util.UUID
import net.minecraft.core.BlockPos

/**
 * Each subclass passes its observer up as entityId, so the two always match.
 */
sealed class PathTraversalEvent(val entityId: UUID) {
    /**
     * to may be null, leaving the request without a target block.
     */
    data class Request(
        val observer: UUID,
        val edgeTag: Path.EdgeTag,
        val from: BlockPos,
        val to: BlockPos?,
        val safetyCheck: SafetyCheck
    ) : PathTraversalEvent(observer)

    data class SafetyCheck(
        val headroomClear: Boolean,
        val landingClear: Boolean,
        val collisionFree: Boolean
    )

    data class Result(
        val observer: UUID,
        val edgeTag: Path.EdgeTag,
        val decision: SkillAvailabilityProvider.Decision,
        val executed: Boolean
    ) : PathTraversalEvent(observer)
}
