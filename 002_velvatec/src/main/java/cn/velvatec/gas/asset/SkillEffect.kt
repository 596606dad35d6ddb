/*
 * Holds one skill effect's settings. Every parameter has a default, so a bare SkillEffect() is a
 * melee effect carrying one default SkillHitEffect in onHit.
 */
package cn.velvatec.gas.asset

data class SkillEffect(
    val id: String = "effect",
    val kind: SkillEffectKind = SkillEffectKind.MELEE,
    val amount: Double = 4.0,
    val range: Double = 3.0,
    val width: Double = 2.0,
    val durationSeconds: Double = 0.2,
    val actionPack: String = "default",
    val actionId: String = "",
    val slot: String = "",
    val removeOnEnd: Boolean = false,
    val onHit: List<SkillHitEffect> = listOf(SkillHitEffect()),
)
