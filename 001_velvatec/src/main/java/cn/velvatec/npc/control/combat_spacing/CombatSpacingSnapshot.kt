package cn.velvatec.npc.control.combat_spacing

/**
 * 间距解析快照。
 */
data class CombatSpacingSnapshot(
    val ownerEntityId: Int,
    val targetEntityId: Int,
    val ownerAttackDistance: Double,
    val targetAttackDistance: Double,
    val requiredDistance: Double?,
)
