/*
 * Horizontal spacing outcomes; DISABLED is returned when evaluation finds no target.
 */
package cn.velvatec.npc.control.combat_spacing

/**
 * 基于水平距离的状态模型。
 */
enum class CombatSpacingState {
    DISABLED,
    TOO_CLOSE,
    AT_DISTANCE,
    TOO_FAR,
}
