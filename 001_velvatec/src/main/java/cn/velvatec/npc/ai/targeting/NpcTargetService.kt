/*
 * Public entry point for reading, validating, setting and clearing an NPC's target. Most methods
 * forward to NpcTargetChecker, NpcTargetClearer or NpcTargetWriter. setTarget is the one place
 * that combines validation with writing. getCurrentTarget filters out dead or removed targets,
 * while getDirectTarget returns the raw field.
 */
package cn.velvatec.npc.ai.targeting

import cn.velvatec.npc.entity.BlankNpcEntity
import cn.velvatec.npc.entity.data.getNpcSearchConfig
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.LivingEntity
import java.util.UUID

/**
 * NPC target 查询和设置入口。
 */
object NpcTargetService {
    /**
     * 获取当前 NPC 正在攻击或锁定的目标。
     *
     * 目标已死亡或已移除时返回 null。
     */
    fun getCurrentTarget(npc: BlankNpcEntity): LivingEntity? {
        val target = npc.target ?: return null
        // A dead or removed target yields null even though npc.target still holds it.
        // NpcTargetWriter reads this, so replacing such a target emits TargetSet rather than
        // TargetChanged.
        return target.takeIf { it.isAlive && !it.isRemoved }
    }

    /**
     * 获取原版内部 target，不做有效性过滤。
     */
    fun getDirectTarget(npc: BlankNpcEntity): LivingEntity? {
        return NpcTargetChecker.getDirectTarget(npc)
    }

    /**
     * 检查候选目标是否合法且阵营关系不是 FRIENDLY。
     */
    fun canUseTarget(npc: BlankNpcEntity, candidate: Entity?): Boolean {
        return NpcTargetChecker.canUseTarget(npc, candidate)
    }

    /**
     * 自动索敌入口。
     *
     * 内部调用 [NpcTargetChecker.getTarget]，后者先获取基础候选，再执行阵营过滤和搜索选择。
     * 这里只是公开语义包装，不要在这里重复实现阵营判定。
     */
    fun getTarget(npc: BlankNpcEntity): LivingEntity? {
        return NpcTargetChecker.getTarget(npc)
    }

    /**
     * 获取基础目标候选，不做阵营过滤和评分选择。
     */
    fun getBasicTargets(npc: BlankNpcEntity): List<LivingEntity> {
        // Uses the same clamp as NpcTargetChecker.getTarget, so both search the same radius.
        val range = npc.getNpcSearchConfig().visionRange.toDouble().coerceAtLeast(0.0)
        return NpcTargetChecker.getBasicTargets(npc, range)
    }

    /**
     * 检查当前 target 是否应该被清理。
     *
     * 当前规则：
     *
     * - 目标不再满足基础合法性；
     * - 目标与 NPC 阵营关系变为 FRIENDLY；
     * - 目标超过 [maxDistance]；
     * - 目标不再满足搜索配置中的 score_filter。
     */
    fun shouldClearTarget(npc: BlankNpcEntity, target: LivingEntity, maxDistance: Double): Boolean {
        return NpcTargetChecker.shouldClearTarget(npc, target, maxDistance)
    }

    /**
     * 手动设置 target。
     */
    fun setTarget(npc: BlankNpcEntity, target: LivingEntity?): Boolean {
        target ?: return false
        // An invalid entity or a FRIENDLY one returns false and leaves the target unchanged;
        // non-hostile, non-friendly targets are still written.
        if (!canUseTarget(npc, target)) return false
        return NpcTargetWriter.setCurrentTarget(npc, target)
    }

    /**
     * A null target here clears the current target, whereas the UUID overload with null does
     * nothing.
     */
    fun clearTarget(npc: BlankNpcEntity, target: LivingEntity?): Boolean {
        return NpcTargetClearer.clear(npc, target)
    }

    fun clearTarget(npc: BlankNpcEntity, targetId: UUID?): Boolean {
        return NpcTargetClearer.clear(npc, targetId)
    }

    /**
     * Behaves the same as the no-argument clearTarget and clears whatever the direct target is.
     */
    fun resetCurrentTarget(npc: BlankNpcEntity): Boolean {
        return NpcTargetClearer.clearCurrent(npc)
    }

    fun clearTarget(npc: BlankNpcEntity): Boolean {
        return NpcTargetClearer.clearCurrent(npc)
    }
}
