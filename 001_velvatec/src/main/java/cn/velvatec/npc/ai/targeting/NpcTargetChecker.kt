/*
 * Decides which living entities an NPC may target and whether its current target should be
 * dropped, with no state of its own. getBasicTarget screens one entity; getBasicTargets applies
 * that screen to entities near the NPC, keeps those inside a sphere measured from the NPC's eyes
 * to each target's hitbox center, and sorts them nearest first. getTarget narrows that list to
 * HOSTILE relations and passes it to NpcSearchCore for the final pick. shouldClearTarget re-checks
 * an existing target and never runs a search.
 */
package cn.velvatec.npc.ai.targeting

import cn.velvatec.npc.ai.faction.core.NpcFactionService
import cn.velvatec.npc.ai.faction.data.NpcFactionRelation
import cn.velvatec.npc.ai.searching.core.NpcSearchCore
import cn.velvatec.npc.entity.BlankNpcEntity
import cn.velvatec.npc.entity.data.getNpcSearchConfig
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.player.Player

/**
 * NPC 目标判断工具。
 */
object NpcTargetChecker {
    /**
     * 获取原版记录的原始 target。
     *
     * 不做阵营过滤，不做有效性过滤。
     */
    fun getDirectTarget(npc: BlankNpcEntity): LivingEntity? = npc.target

    /**
     * 同时检查基础合法性和阵营关系。
     *
     * 该方法用于手动设置 target 前的最终校验。
     */
    fun canUseTarget(npc: BlankNpcEntity, candidate: Entity?): Boolean {
        // Only a FRIENDLY relation rejects here, so any other relation is accepted, while
        // getTarget demands HOSTILE.
        val target = getBasicTarget(npc, candidate) ?: return false
        return getRelationWithTarget(npc, target) != NpcFactionRelation.FRIENDLY
    }

    /**
     * 获取 NPC 与候选目标的阵营关系。
     *
     * 该方法只回答“阵营关系如何”，不负责判断目标是否应该作为当前 target。
     */
    fun getRelationWithTarget(npc: BlankNpcEntity, target: Entity?): NpcFactionRelation {
        return NpcFactionService.getRelationToTarget(npc, target)
    }

    /**
     * 基础目标合法性检查，只判断实体本身是否适合作为NPC目标。
     */
    fun getBasicTarget(npc: BlankNpcEntity, candidate: Entity?): LivingEntity? {
        if (candidate == null) return null

        // Reference identity stops the NPC from ever targeting itself.
        if (candidate === npc) return null
        if (candidate.isRemoved) return null
        if (candidate !is LivingEntity) return null
        if (!candidate.isAlive) return null
        // Creative and spectator players are skipped; players in any other game mode pass.
        if (candidate is Player && (candidate.isCreative || candidate.isSpectator)) return null
        return candidate
    }

    /**
     * 获取范围内按距离由近到远排序的基础候选，但不做敌对过滤。
     */
    fun getBasicTargets(npc: BlankNpcEntity, range: Double): List<LivingEntity> {
        // A zero or negative range, or a client-side level, yields an empty list, so candidates
        // are only gathered on the server.
        if (range <= 0.0 || npc.level().isClientSide) return emptyList()
        // The inflated box is a cuboid, so its corners reach past the sphere; the later range
        // filter drops them. With range 10, a target centered 9 blocks out on both x and z is
        // about 12.7 away and is removed.
        return npc.level()
            .getEntities(npc, npc.boundingBox.inflate(range)) { entity ->
                entity is LivingEntity
            }
            .asSequence()
            .mapNotNull { getBasicTarget(npc, it) }
            .filter { isWithinSearchRange(npc, it, range) }
            .sortedBy { searchDistanceSqr(npc, it) }
            .toList()
    }

    private fun isWithinSearchRange(npc: BlankNpcEntity, target: LivingEntity, range: Double): Boolean {
        // A NaN or infinite range rejects every candidate, even though getBasicTargets' first
        // check lets such a range through.
        if (!range.isFinite() || range <= 0.0) return false
        return searchDistanceSqr(npc, target) <= range * range
    }

    /**
     * Squared distance avoids a square root and is compared with range squared. For example, eye
     * (0,1.6,0) and hitbox center (3,1.6,4) give 9+0+16=25, which is inside a range of 5.
     */
    private fun searchDistanceSqr(npc: BlankNpcEntity, target: LivingEntity): Double {
        val eye = npc.eyePosition
        val hitbox = target.boundingBox
        val canTargetX = (hitbox.minX + hitbox.maxX) * 0.5
        val canTargetY = (hitbox.minY + hitbox.maxY) * 0.5
        val canTargetZ = (hitbox.minZ + hitbox.maxZ) * 0.5
        val dx = eye.x - canTargetX
        val dy = eye.y - canTargetY
        val dz = eye.z - canTargetZ
        return dx * dx + dy * dy + dz * dz
    }

    /**
     * 自动索敌使用的公开目标判断入口。
     *
     * 它不会只检查阵营关系。当前实现的候选流程是：
     *
     * 1. 基础合法性：非自身、未移除、存活、不是创造/旁观者；
     * 2. [getBasicTargets]：只收集视野范围内的基础合法实体；
     * 3. 阵营过滤：当前只回到 [getRelationWithTarget] 的 HOSTILE；
     * 4. [cn.velvatec.npc.ai.searching.core.NpcSearchCore.getSearchTarget]：执行配置中的 search allow、score 和 select；
     * 5. 返回选中的目标。
     */
    fun getTarget(npc: BlankNpcEntity): LivingEntity? {
        // A negative visionRange is clamped to 0, which makes getBasicTargets return nothing, so
        // the search core receives an empty list.
        val range = npc.getNpcSearchConfig().visionRange.toDouble().coerceAtLeast(0.0)
        val candidates = getBasicTargets(npc, range)
            .filter { getRelationWithTarget(npc, it) == NpcFactionRelation.HOSTILE }
        // The filter keeps the nearest-first order, so NpcSearchCore receives the hostile
        // candidates sorted by distance.
        return NpcSearchCore.getSearchTarget(npc, candidates)
    }

    /**
     * 判断是否需要清理已有 target。
     *
     * 清理、维护和索敌的关系：
     *
     * - 这里做的是“当前 npc.target 是否应该被丢弃”的状态判断；
     * - 它不负责从候选目标中选择一个新目标；
     * - 真正的挑选流程仍然在 [getTarget] -> [cn.velvatec.npc.ai.searching.core.NpcSearchCore.getSearchTarget]；
     * - 对当前 target 的清理不会调用 [getTarget]。
     *
     * 当前维护/清理执行的具体逻辑：
     *
     * 1. 如果当前没有 target，返回 false；
     * 2. 当前 target 的基础合法性不存在则清理：非存活、已移除、不是 LivingEntity、创造/旁观者等；
     * 3. 阵营关系变成 FRIENDLY 则清理；
     * 4. 距离当前 target 超过 `maxDistance` 则清理；
     * 5. [cn.velvatec.npc.ai.searching.core.NpcSearchCore.isTargetScoreAllowed] 判定当前 target 的 score_filter 不再允许则清理；
     * 6. 以上都不满足时保留当前 target。
     */
    fun shouldClearTarget(npc: BlankNpcEntity, target: Entity?, maxDistance: Double): Boolean {
        val current = target ?: return false
        // An invalid target, such as a dead, removed or non-living entity, a creative or spectator
        // player, or the NPC itself, is cleared at once.
        val currentTarget = getBasicTarget(npc, current) ?: return true
        val relation = getRelationWithTarget(npc, current)
        if (relation == NpcFactionRelation.FRIENDLY) return true

        // This uses Entity.distanceToSqr between entity positions, not the eye-to-hitbox-center
        // distance used when searching, so the two measures can differ.
        val distanceSqr = npc.distanceToSqr(currentTarget)
        // For example, maxDistance 16 allows up to 256; a squared distance of 300 clears the
        // target.
        if (distanceSqr > maxDistance * maxDistance) return true
        return !NpcSearchCore.isTargetScoreAllowed(npc, currentTarget)
    }
}
