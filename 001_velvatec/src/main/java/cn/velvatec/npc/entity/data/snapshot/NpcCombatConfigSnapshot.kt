/*
 * Immutable copy of four melee combat settings, defaulting to a range of 2.0, a 20-tick melee
 * interval, a 20-tick replan backoff and no cooldown.
 */
package cn.velvatec.npc.entity.data.snapshot

import net.minecraft.nbt.CompoundTag

data class NpcCombatConfigSnapshot(
    val meleeRange: Double = 2.0,
    val baseMeleeInterval: Int = 20,
    val replanBackoffTicks: Int = 20,
    val attackCooldownTicks: Int = 0,
) {
    /**
     * toNBT writes into the caller's tag under DTO_ keys and fromNBT reads those same keys, so a
     * new field needs both sides.
     */
    fun toNBT(tag: CompoundTag) {
        tag.putDouble("DTO_MeleeRange", meleeRange)
        tag.putInt("DTO_BaseMeleeInterval", baseMeleeInterval)
        tag.putInt("DTO_ReplanBackoff", replanBackoffTicks)
        tag.putInt("DTO_AttackCooldown", attackCooldownTicks)
    }

    companion object {
        fun fromNBT(tag: CompoundTag): NpcCombatConfigSnapshot =
            NpcCombatConfigSnapshot(
                meleeRange = tag.getDouble("DTO_MeleeRange"),
                baseMeleeInterval = tag.getInt("DTO_BaseMeleeInterval"),
                replanBackoffTicks = tag.getInt("DTO_ReplanBackoff"),
                attackCooldownTicks = tag.getInt("DTO_AttackCooldown"),
            )
    }
}
