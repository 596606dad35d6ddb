package cn.velvatec.npc.ai.goal

/**
 * NPC AI 目标 ID 常量
 */
object NpcGoalIds {
    // 攻击相关
    const val ATTACK_PREPARE_EVENT = "attack_prepare_event"
    /**
     * These ids are the keys for isGoalEnabled, and renaming one breaks its goal toggle.
     */
    const val HURT_BY_TARGET = "hurt_by_target"
    const val NEAREST_ATTACKABLE_TARGET = "nearest_attackable_target"
    const val CLEAR_TARGET = "clear_target"

    // 视线相关
    const val CONTINUOUS_LOOK = "continuous_look"
}
