/*
 * Enumerates the kinds of effect a skill hit can apply.
 */
package cn.velvatec.gas.asset

enum class SkillHitEffectKind {
    DAMAGE,
    HEAL,
    FIRE
}
