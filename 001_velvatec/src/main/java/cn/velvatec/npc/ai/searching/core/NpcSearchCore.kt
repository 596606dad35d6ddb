/*
 * Runtime API over per-target search state stored in `NpcSearchScoreCache`, keyed by NPC and
 * target UUID. `updateTargetScore` and `getSearchTarget` go through `scoreTarget`. It samples the
 * visible ray count for the world tick, the distance correction and the distance, then advances
 * the state with `NpcSearchScore.update`. `getScore` and `isTargetScoreAllowed` only read the
 * cache, and `setScore` overwrites the stored score directly.
 */
package cn.velvatec.npc.ai.searching.core

import cn.velvatec.npc.ai.searching.score.NpcSearchScore
import cn.velvatec.npc.ai.searching.score.NpcSearchScoreCache
import cn.velvatec.npc.ai.searching.vision.NpcSearchVision
import cn.velvatec.npc.ai.searching.vision.NpcSearchVisionCache
import cn.velvatec.npc.entity.BlankNpcEntity
import net.minecraft.world.entity.LivingEntity

/**
 * NPC 搜索分数面向运行时 API。
 */
object NpcSearchCore {
    /** 读取某个目标当前的搜索分数。 */
    fun getScore(npc: BlankNpcEntity, target: LivingEntity): Double =
        NpcSearchScoreCache.score(npc, target.uuid)

    /** 判断当前分数是否足够作为可继续追踪的目标。 */
    fun isTargetScoreAllowed(npc: BlankNpcEntity, target: LivingEntity): Boolean =
        getScore(npc, target) >= NpcSearchScore.defaultConfig().threshold

    /** 非有限分数被忽略。 */
    fun setScore(npc: BlankNpcEntity, target: LivingEntity, score: Double) {
        // NaN and infinite scores are dropped, so the stored score is left as it was.
        if (!score.isFinite()) return
        // If the cache has no state for this target, nothing is written.
        NpcSearchScoreCache.state(npc, target.uuid)?.setScore(score)
    }

    /**
     * Advances the score for one target at the current game time without picking between targets.
     */
    fun updateTargetScore(npc: BlankNpcEntity, target: LivingEntity): NpcSearchScore.Result =
        scoreTarget(npc, target, npc.level().gameTime).result

    /** 基于视线、距离和追踪时间更新候选目标分数，返回第一个达到阈值的目标。 */
    fun getSearchTarget(npc: BlankNpcEntity, candidates: List<LivingEntity>): LivingEntity? {
        if (candidates.isEmpty()) return null

        var found: LivingEntity? = null
        // One tick is read up front, so every candidate in this call is sampled against the same
        // world time.
        val worldTick = npc.level().gameTime
        // Every candidate is scored even after a match, so each target's state advances on every
        // call. The result is the first allowed target in list order, not the highest score. For
        // example, with [A, B, C] where B and C are allowed, B is returned.
        candidates.forEach { target ->
            val evaluation = scoreTarget(npc, target, worldTick)
            val scoreResult = evaluation.result
            if (found == null && scoreResult.allowed) found = target
        }

        return found
    }

    /** 采样视线、衍生距离修正并推进单目标状态。 */
    private fun scoreTarget(
        npc: BlankNpcEntity,
        target: LivingEntity,
        worldTick: Long,
        config: NpcSearchScore.Config = NpcSearchScore.defaultConfig()
    ): SearchEvaluation {
        val state = NpcSearchScoreCache.state(npc, target.uuid)
        val visibleRays = NpcSearchVisionCache.visibleRayCount(npc, target, worldTick)
        val score = NpcSearchScore.update(
            state,
            config,
            NpcSearchScore.Input(
                visibleRayCount = visibleRays,
                distanceCorrection = NpcSearchVision.distanceCorrection(npc, target),
                distance = npc.distanceTo(target).toDouble(),
                worldTick = worldTick
            )
        )
        return SearchEvaluation(score, visibleRays)
    }

    private data class SearchEvaluation(
        val result: NpcSearchScore.Result,
        val visibleRayCount: Int
    )
}
