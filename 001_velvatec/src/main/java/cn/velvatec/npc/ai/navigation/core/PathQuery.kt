package cn.velvatec.npc.ai.navigation.core

import java.util.UUID

import net.minecraft.core.BlockPos
import net.minecraft.world.phys.Vec3

/**
 * 寻路查询
 *
 * 描述一次寻路请求的完整参数。
 * 不可变，查询一旦创建不可修改。
 *
 * @param start 起始位置
 * @param targets 目标位置集合（多目标支持）
 * @param maxRange 最大寻路范围
 * @param accuracy 精度
 * @param agent Agent 画像
 * @param filter 导航过滤器
 * @param skillPolicy 技能策略（是否允许使用跳跃/冲刺）
 * @param skillTypes 允许的技能类型位掩码 (SkillType.* 组合)
 * @param useBudget 计算预算上限，null 表示无限制
 * @param allowPartialPath 是否允许返回部分路径
 * @param searchDepthMultiplier 搜索深度倍率
 * @param heuristicWeight 启发式权重
 * @param entityId 发起寻路的实体 ID
 * @param smoothingConfig 路径平滑配置
 */
data class PathQuery(
    val start: Vec3,
    val targets: Set<BlockPos>,
    val maxRange: Float = 64f,
    val accuracy: Int = 1,
    val agent: NavAgentProfile = NavAgentProfile.HUMANOID,
    val filter: NavFilter? = null,
    val skillPolicy: SkillPolicy = SkillPolicy.AUTO,
    val skillTypes: Int = SkillType.ALL,
    val useBudget: Int? = null,
    val allowPartialPath: Boolean = true,
    val searchDepthMultiplier: Float = 1.0f,
    val heuristicWeight: Float = 1.5f,
    val entityId: UUID? = null,
    val smoothingConfig: PathSmoothingConfig = PathSmoothingConfig.DEFAULT
) {
    /**
     * 跳跃/技能策略
     */
    enum class SkillPolicy {
        /** 禁止使用技能（如跳跃、冲刺） */
        NEVER,
        /** 自动决定 */
        AUTO,
        /** 允许并倾向于使用技能 */
        ALWAYS
    }

    /**
     * 技能类型位掩码
     */
    object SkillType {
        /**
         * Each type owns one distinct bit, so sets combine with "or" and are tested with "and";
         * for example, JUMP or CLIMB = 1 + 4 = 5.
         */
        const val JUMP = 1       // bit 0
        const val DASH = 1 shl 1 // bit 1
        const val CLIMB = 1 shl 2 // bit 2
        const val FLY = 1 shl 3  // bit 3
        const val SWIM = 1 shl 4 // bit 4
        const val VAULT = 1 shl 5 // bit 5
        /**
         * ALL is 63 (bits 0–5). A new type must be added here, or default queries will silently
         * exclude it.
         */
        const val ALL = JUMP or DASH or CLIMB or FLY or SWIM or VAULT
    }
}
