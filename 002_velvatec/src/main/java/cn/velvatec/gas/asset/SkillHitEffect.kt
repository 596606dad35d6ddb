/*
 * Describes one skill hit outcome, defaulting to four damage.
 */
package cn.velvatec.gas.asset

data class SkillHitEffect(
    val kind: SkillHitEffectKind = SkillHitEffectKind.DAMAGE,
    val amount: Double = 4.0
)
