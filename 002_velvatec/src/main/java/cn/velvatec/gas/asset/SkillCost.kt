/*
 * Pairs an attribute id with an amount, defaulting to 10.0.
 */
package cn.velvatec.gas.asset

data class SkillCost(
    val attribute: String = "dbe_npc:stamina",
    val amount: Double = 10.0,
)
