/*
 * Holds per-mob melee and pacing numbers, saves them into a shared CompoundTag under fixed keys,
 * and copies them to and from an immutable snapshot. Every write of the base melee interval goes
 * through its setter, including load, reset and applyFromSnapshot, so the value is normalized
 * wherever it comes from.
 */
package cn.velvatec.npc.entity.data.config

import cn.velvatec.npc.entity.data.NpcDataComponent
import cn.velvatec.npc.entity.data.snapshot.NpcCombatConfigSnapshot
import net.minecraft.nbt.CompoundTag
import net.minecraft.world.entity.Mob

class NpcCombatConfig(val mob: Mob) : NpcDataComponent {
    var meleeRange: Double = 2.0
    var baseMeleeInterval: Int = DEFAULT_BASE_MELEE_INTERVAL_TICKS
        set(value) {
            field = normalizeBaseMeleeIntervalTicks(value)
        }
    var replanBackoffTicks: Int = 20
    var attackCooldownTicks: Int = 0

    override fun save(tag: CompoundTag): CompoundTag {
        tag.putDouble(TAG_MELEE_RANGE, meleeRange)
        tag.putInt(TAG_BASE_MELEE_INTERVAL, baseMeleeInterval)
        tag.putInt(TAG_REPLAN_BACKOFF, replanBackoffTicks)
        tag.putInt(TAG_ATTACK_COOLDOWN, attackCooldownTicks)
        return tag
    }

    override fun load(tag: CompoundTag) {
        // Missing keys read back as 0 from the tag. An absent range therefore loads as 0.0 rather
        // than 2.0, while an absent interval becomes 20 through the setter.
        meleeRange = tag.getDouble(TAG_MELEE_RANGE)
        baseMeleeInterval = tag.getInt(TAG_BASE_MELEE_INTERVAL)
        replanBackoffTicks = tag.getInt(TAG_REPLAN_BACKOFF)
        attackCooldownTicks = tag.getInt(TAG_ATTACK_COOLDOWN)
    }

    override fun reset() {
        meleeRange = 2.0
        baseMeleeInterval = DEFAULT_BASE_MELEE_INTERVAL_TICKS
        replanBackoffTicks = 20
        attackCooldownTicks = 0
    }

    fun toSnapshot(): NpcCombatConfigSnapshot {
        return NpcCombatConfigSnapshot(
            meleeRange = meleeRange,
            baseMeleeInterval = baseMeleeInterval,
            replanBackoffTicks = replanBackoffTicks,
            attackCooldownTicks = attackCooldownTicks
        )
    }

    fun applyFromSnapshot(snapshot: NpcCombatConfigSnapshot) {
        meleeRange = snapshot.meleeRange
        baseMeleeInterval = snapshot.baseMeleeInterval
        replanBackoffTicks = snapshot.replanBackoffTicks
        attackCooldownTicks = snapshot.attackCooldownTicks
    }

    companion object {
        const val DEFAULT_BASE_MELEE_INTERVAL_TICKS = 20
        const val MIN_BASE_MELEE_INTERVAL_TICKS = 10

        private const val TAG_MELEE_RANGE = "CombatMeleeRange"
        private const val TAG_BASE_MELEE_INTERVAL = "CombatBaseMeleeInterval"
        private const val TAG_REPLAN_BACKOFF = "CombatReplanBackoff"
        private const val TAG_ATTACK_COOLDOWN = "CombatAttackCooldown"

        /**
         * Zero and negative values count as unset and get the default. Positive values only get a
         * floor of 10, with no ceiling.
         */
        internal fun normalizeBaseMeleeIntervalTicks(ticks: Int): Int {
            if (ticks <= 0) {
                return DEFAULT_BASE_MELEE_INTERVAL_TICKS
            }
            return ticks.coerceAtLeast(MIN_BASE_MELEE_INTERVAL_TICKS)
        }
    }
}
