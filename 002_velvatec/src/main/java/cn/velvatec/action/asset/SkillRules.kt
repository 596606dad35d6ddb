package cn.velvatec.action.asset

import cn.velvatec.gas.asset.SkillAsset
import cn.velvatec.gas.asset.SkillCooldownStart
import cn.velvatec.gas.asset.SkillCost
import cn.velvatec.gas.asset.SkillEffectKind
import cn.velvatec.gas.asset.SkillEnd
import cn.velvatec.gas.asset.SkillGrantRule

/**
 * Flat rules for one canonical timeline-backed skill.
 *
 * The runtime representation remains a GAS `SkillAsset`. A timeline skill has exactly one action
 * effect, so the effect details are supplied when the skill definition is built.
 */
data class SkillRules(
    val enabled: Boolean = true,
    val grants: List<SkillGrantRule> = listOf(SkillGrantRule()),
    val inputTag: String = "",
    val priority: Int = 0,
    val costs: List<SkillCost> = emptyList(),
    val cooldownSeconds: Double = 0.0,
    val cooldownStart: SkillCooldownStart = SkillCooldownStart.START,
    val end: SkillEnd = SkillEnd.ACTION,
    val timeoutSeconds: Double = 3.0,
    val repetitions: Int = 1,
    val costEachRound: Boolean = false,
    val endOnInterrupted: Boolean = true,
    /** When enabled, the action effect is removed when the skill ends. */
    val stopOnEnd: Boolean = false
) {
    /**
     * Throws on the first rule that fails; returns nothing on success.
     */
    fun validate() {
        // Checks reuse SkillAsset's own validation by building a throwaway asset from the fields
        // it checks; enabled, priority, costEachRound and endOnInterrupted are not passed, so only
        // their defaults reach it.
        SkillAsset(
            id = "validation",
            grants = grants,
            inputTag = inputTag,
            costs = costs,
            timeoutSeconds = timeoutSeconds,
            repetitions = repetitions,
            cooldownSeconds = cooldownSeconds,
            cooldownStart = cooldownStart
        ).validate()
        // Runs only after the SkillAsset checks pass, so a null end is reported after any other
        // rule failure.
        requireNotNull(end)
    }

    companion object {
        /**
         * If the asset has zero or several ACTION effects, singleOrNull yields null, so stopOnEnd
         * falls back to false rather than failing.
         */
        fun fromLegacy(asset: SkillAsset): SkillRules = SkillRules(
            enabled = asset.enabled,
            grants = asset.grants,
            inputTag = asset.inputTag,
            priority = asset.priority,
            costs = asset.costs,
            cooldownSeconds = asset.cooldownSeconds,
            cooldownStart = asset.cooldownStart,
            end = asset.end,
            timeoutSeconds = asset.timeoutSeconds,
            repetitions = asset.repetitions,
            costEachRound = asset.costEachRound,
            endOnInterrupted = asset.endOnActionInterrupted,
            stopOnEnd = asset.effects.singleOrNull { it.kind == SkillEffectKind.ACTION }?.removeOnEnd ?: false
        )
    }
}
