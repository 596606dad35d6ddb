@file:JvmName("SkillRulesKt")

package cn.velvatec.action.asset

import cn.velvatec.gas.asset.SkillAsset
import cn.velvatec.gas.asset.SkillEffect
import cn.velvatec.gas.asset.SkillEffectKind

/**
 * Compiles an action's flat skill section into a GAS skill with a single timeline action effect.
 */
fun ActionAsset.skillDefinition(pack: String): SkillAsset = SkillAsset(
    id = id,
    name = displayName,
    model = model,
    enabled = skill.enabled,
    grants = skill.grants,
    inputTag = skill.inputTag,
    priority = skill.priority,
    costs = skill.costs,
    cooldownSeconds = skill.cooldownSeconds,
    cooldownStart = skill.cooldownStart,
    end = skill.end,
    endEffect = "timeline",
    effects = listOf(
        SkillEffect(
            id = "timeline",
            kind = SkillEffectKind.ACTION,
            actionPack = pack,
            actionId = id,
            slot = slotId.orEmpty(),
            removeOnEnd = skill.stopOnEnd,
            onHit = emptyList()
        )
    ),
    timeoutSeconds = skill.timeoutSeconds,
    repetitions = skill.repetitions,
    costEachRound = skill.costEachRound,
    endOnActionInterrupted = skill.endOnInterrupted,
    actionOwned = true
)
