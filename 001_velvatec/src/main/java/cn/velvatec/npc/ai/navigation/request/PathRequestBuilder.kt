/*
 * Turns a PathPlanRequest into a PreparedPathRequest. It first builds the effective filter by
 * layering the mob's configured area costs, its forbidden areas and, unless skipped, its
 * registered modifiers onto the given or default filter. Only then is the agent read from that
 * filter, so the agent reflects the fully adjusted filter. The goal is normalized for that agent
 * before a single-target PathQuery is built from the mob's current position.
 */
package cn.velvatec.npc.ai.navigation.request

import cn.velvatec.npc.ai.access.NpcAiAccess
import cn.velvatec.npc.ai.navigation.core.LevelNavWorld
import cn.velvatec.npc.ai.navigation.core.NavAgentProfile
import cn.velvatec.npc.ai.navigation.core.NavFilter
import cn.velvatec.npc.ai.navigation.core.PathQuery
import cn.velvatec.npc.ai.navigation.core.PathSmoothingConfig
import cn.velvatec.npc.ai.navigation.modifier.NavModifierRegistry
import net.minecraft.core.BlockPos
import net.minecraft.world.entity.Mob
import net.minecraft.world.level.levelgen.Heightmap

object PathRequestBuilder {
    fun prepare(request: PathPlanRequest): PreparedPathRequest {
        val (effectiveFilter, agent, world) = preparePlanContext(request.mob, request.filter, request.skipDefaultModifiers)
        val query = buildPathQuery(
            request.mob,
            request.targetPos,
            agent,
            effectiveFilter,
            request.allowPartialPath,
            request.smoothingConfig,
        )
        return PreparedPathRequest(query, world, effectiveFilter, agent)
    }

    private fun preparePlanContext(
        mob: Mob,
        filter: NavFilter?,
        skipModifiers: Boolean,
    ): Triple<NavFilter, NavAgentProfile, LevelNavWorld> {
        val pathData = NpcAiAccess.getNpcPathfindingConfig(mob)
        // When the request carries a filter, the calls below change that same object. Without one,
        // a HUMANOID default is used.
        val effectiveFilter = filter ?: NavFilter.default(NavAgentProfile.HUMANOID)
        pathData.areaCosts.forEach { (areaId, cost) -> effectiveFilter.setAreaCost(areaId, cost.toFloat()) }
        pathData.forbiddenAreas.forEach { effectiveFilter.forbidArea(it) }
        if (!skipModifiers) {
            val modifiers = NavModifierRegistry.snapshot(mob.uuid)
            effectiveFilter.applyModifiers(modifiers)
        }
        // This read comes after the costs, forbidden areas and modifiers have been applied.
        val agent = effectiveFilter.getAgent()
        return Triple(effectiveFilter, agent, LevelNavWorld(mob.level()))
    }

    private fun buildPathQuery(
        mob: Mob,
        target: BlockPos,
        agent: NavAgentProfile,
        effectiveFilter: NavFilter,
        allowPartialPath: Boolean,
        smoothingConfig: PathSmoothingConfig,
    ): PathQuery {
        val adjustedGoal = normalizeGoalForAgent(mob.level(), target, agent)
        return PathQuery(
            start = mob.position(),
            targets = setOf(adjustedGoal),
            agent = agent,
            filter = effectiveFilter,
            allowPartialPath = allowPartialPath,
            entityId = mob.uuid,
            smoothingConfig = smoothingConfig,
        )
    }
}

/** 空中飞行代理保留原始 3D 坐标;地面代理在区块已加载时将目标 Y 投影到地表。 */
internal fun normalizeGoalForAgent(level: net.minecraft.world.level.Level, original: BlockPos, agent: NavAgentProfile): BlockPos {
    // Both conditions are required. An agent in FLY mode whose vertical profile cannot fly is
    // still projected like a ground agent.
    val isAerial = agent.movementMode == NavAgentProfile.MovementMode.FLY && agent.vertical.canFly
    if (isAerial) return original
    // blockToSectionCoord shifts right by 4, so x = 31 gives chunk 1 and x = -3 gives chunk -1.
    val sx = net.minecraft.core.SectionPos.blockToSectionCoord(original.x)
    val sz = net.minecraft.core.SectionPos.blockToSectionCoord(original.z)
    // In an unloaded chunk the heightmap is not read and the original Y is kept unchanged.
    if (!level.hasChunk(sx, sz)) return original
    // Only Y is replaced. The requested height is discarded even if it was above or below the
    // surface, and x and z stay as given.
    val y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, original.x, original.z)
    return BlockPos(original.x, y, original.z)
}
