/*
 * Binds a trigger, an operation and a GameplayTagCondition under an id and a source. The defaults
 * give an automatic grant triggered by a condition.
 */
package cn.velvatec.gas.asset

import cn.velvatec.tags.rule.GameplayTagCondition

data class SkillGrantRule(
    val id: String = "rule_1",
    val source: String = "automatic",
    val trigger: SkillGrantTrigger = SkillGrantTrigger.CONDITION,
    val operation: SkillGrantOperation = SkillGrantOperation.GRANT,
    val condition: GameplayTagCondition = GameplayTagCondition(),
)
